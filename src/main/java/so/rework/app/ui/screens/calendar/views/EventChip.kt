/*
 * Draws one event as a colored text chip and hosts the two drop-downs it can open. The chip reads
 * the selected event and the prepared details from the component's flows. A click asks the
 * component to select the event and sets a local flag. The details menu opens only when that flag
 * is set and the details belong to this very instance. A double-click asks the component which
 * recurrence choices exist, then either edits at once or opens a menu of them.
 */
package so.rework.app.ui.screens.calendar.views

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.details.RecurrenceModifyAction
import so.rework.app.ui.screens.calendar.views.days.EventDetailsPopup
import so.rework.app.ui.screens.calendar.views.days.RecurrenceActionsMenu
import so.rework.app.ui.theme.RendaVanTheme
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * One event in a view. A click selects it and opens its details; a double-click edits it, first
 * asking which instances for a recurring event.
 */
@Composable
fun EventChip(event: Event, component: CalendarViewComponent, modifier: Modifier = Modifier, showTime: Boolean = true, block: Boolean = false) {
    val selected by component.selectedEvent.collectAsState()
    val details by component.eventDetails.collectAsState()
    val clickEventState = remember { mutableStateOf(false) }
    val doubleClickEvent = remember { mutableStateOf(false) }
    val actions = remember { mutableStateOf(emptyList<RecurrenceModifyAction>()) }
    val focusRequester = remember { FocusRequester() }
    // An instance matches on id and start together, so chips with the same id but another start
    // stay unselected.
    val isSelected = selected?.let { it.id == event.id && it.start == event.start } == true
    val color = Color(event.color)
    Box(modifier) {
        // Timed events show a short localized start time before the title; all-day events, or
        // chips with showTime off, show the title alone. Block chips fill the space the caller
        // sizes for them, on up to three lines; others span the row on one line. The color is
        // solid with white text when selected, and a quarter-strength tint otherwise. Because
        // onDoubleClick is set, a double-click does not also fire onClick. It selects the event
        // but does not open the details menu.
        Text(
            text = if (showTime && !event.allDay) "${event.start.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))} ${event.title}" else event.title,
            modifier = Modifier
                .testTag("event:${event.title}")
                .then(if (block) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .background(if (isSelected) color else color.copy(alpha = 0.25f), RoundedCornerShape(4.dp))
                .combinedClickable(
                    onClick = {
                        component.onEventClick(event)
                        clickEventState.value = true
                    },
                    onDoubleClick = {
                        component.onEventClick(event)
                        val choices = component.recurrenceModifyActions(event)
                        if (choices.isEmpty()) {
                            // No choices means a single event, which is edited whole with no menu.
                            component.showEventEditor(event, RecurrenceModifyAction.AllEvents)
                        } else {
                            // The choices are stored for the menu below, which opens once the flag
                            // is set on the next line.
                            actions.value = choices
                            doubleClickEvent.value = true
                        }
                    },
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = if (isSelected) Color.White else RendaVanTheme.colorScheme.primaryText,
            style = RendaVanTheme.typography.labelSmall,
            maxLines = if (block) 3 else 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Details prepared for another event, or for another instance of this one, do not open
        // this chip's menu.
        val detailsComponent = details?.takeIf { it.event.id == event.id && it.event.start == event.start }
        OxDropdownMenu(expanded = clickEventState.value && detailsComponent != null, onDismissRequest = { clickEventState.value = false }) {
            Column(Modifier.focusRequester(focusRequester).focusable()) {
                EventDetailsPopup(detailsComponent, focusRequester, clickEventState)(this)
            }
        }
        OxDropdownMenu(expanded = doubleClickEvent.value, onDismissRequest = { doubleClickEvent.value = false }) {
            RecurrenceActionsMenu(actions, component, event, doubleClickEvent)(this)
        }
    }
}
