/*
 * Lays out the calendar pane with the drawer on the left and the toolbar above the content. The
 * editor popup, the delete-choice dialog, the reminders dialog and the error alert are drawn over
 * it. All state comes from CalendarPaneComponent flows. A local OxCalendarState for the drawer's
 * calendar is kept in step with the component's focus date.
 */
package so.rework.app.ui.screens.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.close
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.date.OxCalendarState
import so.rework.app.ui.screens.calendar.details.timeText
import so.rework.app.ui.screens.calendar.drawer.NavigationCalendarDrawer
import so.rework.app.ui.screens.calendar.extensions.getAlignedStartDayOfWeek
import so.rework.app.ui.screens.calendar.toolbar.CalendarToolbarView
import so.rework.app.ui.screens.calendar.views.EventChip
import so.rework.app.ui.screens.calendar.views.days.EventDaysView
import so.rework.app.ui.screens.calendar.views.days.EventDaysViewCloseIcon
import so.rework.app.ui.screens.calendar.views.days.EventEditorPopup
import so.rework.app.ui.screens.calendar.views.month.MonthView
import so.rework.app.ui.theme.RendaVanTheme
import java.time.YearMonth

/** The calendar pane: the drawer beside the toolbar and the month, week, day or search results. */
@Composable
fun CalendarPaneView(component: CalendarPaneComponent) {
    val viewType by component.viewType.collectAsState()
    val focusDate by component.focusDate.collectAsState()
    val startDayOfWeek by component.startDayOfWeek.collectAsState()
    val searchState by component.searchState.collectAsState()
    // This is rebuilt only when the week start changes; focus changes reach the kept instance
    // through the effect below.
    val calendarState = remember(startDayOfWeek) { OxCalendarState(YearMonth.from(focusDate), focusDate, startDayOfWeek) }
    // This runs on every change of focus date, including from the toolbar or the views, and moves
    // the drawer's calendar to the new date and its month.
    LaunchedEffect(focusDate) {
        calendarState.selectedDate = focusDate
        calendarState.month = YearMonth.from(focusDate)
    }

    Row(Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContainerBackground)) {
        // closeDrawer does nothing, because the drawer is always shown at a fixed 280 dp.
        NavigationCalendarDrawer(
            component = component.drawer,
            calendarState = calendarState,
            modifier = Modifier.width(280.dp).fillMaxHeight(),
            closeDrawer = {},
        )
        // weight(1f) gives this column all the width left after the drawer.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            CalendarToolbarView(
                modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
                toolbar = component.toolbar,
                searchState = searchState,
                focusDate = focusDate,
                onChangeMonth = component::onChangeMonth,
                onChangeDate = component::onChangeDate,
                onChangeViewType = component::onChangeViewType,
            )
            // This modifier is shared by every content view; the white background does not come
            // from the theme.
            val content = Modifier.weight(1f).fillMaxWidth().background(androidx.compose.ui.graphics.Color.White)
            when (viewType) {
                CalendarScreenType.MONTH -> MonthView(component, content)
                // Week view gets seven consecutive days from the aligned week start, matching the
                // component's week period.
                CalendarScreenType.WEEK -> EventDaysView(
                    component,
                    List(7) { getAlignedStartDayOfWeek(focusDate, startDayOfWeek).plusDays(it.toLong()) },
                    content,
                )
                CalendarScreenType.DAY -> EventDaysView(component, listOf(focusDate), content)
                CalendarScreenType.SEARCH -> SearchResultView(component, content)
            }
        }
    }
    // These are drawn after the Row, so they lie on top of it. Each one draws nothing while its
    // state is empty.
    EventEditorHost(component)
    DeleteChoiceDialog(component)
    RemindersDialog(component)
    // Both dismissing the alert and pressing Close clear the component's error.
    val error by component.error.collectAsState()
    error?.let {
        AlertDialog(
            onDismissRequest = component::dismissError,
            confirmButton = { TextButton(onClick = component::dismissError) { Text(stringResource(Res.string.close)) } },
            text = { Text(it) },
        )
    }
}

@Composable
private fun SearchResultView(component: CalendarPaneComponent, modifier: Modifier) {
    // In search mode the events flow holds the matches sorted by start, not the occurrences of a
    // period.
    val events by component.events.collectAsState()
    OxScrollableColumn(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (events.isEmpty()) Text("No events found", style = RendaVanTheme.typography.bodyMedium)
        events.forEach { event ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time column has a fixed width of 320 dp so that the chips line up; the chip
                // hides its own time.
                Text(event.timeText(), Modifier.width(320.dp), style = RendaVanTheme.typography.labelMedium)
                EventChip(event, component, Modifier.weight(1f), showTime = false)
            }
        }
    }
}

@Composable
private fun EventEditorHost(component: CalendarPaneComponent) {
    val slot by component.eventEditor.subscribeAsState()
    // Nothing is drawn while the editor slot has no child.
    val editor = slot.child?.instance ?: return
    // This is a focusable popup centered over the window; a click outside it dismisses the editor
    // through the component.
    Popup(alignment = Alignment.Center, onDismissRequest = component::dismissEventEditor, properties = PopupProperties(focusable = true)) {
        Surface(shadowElevation = 8.dp, shape = RendaVanTheme.shapes.large) {
            Column {
                Row(Modifier.width(640.dp).padding(start = 20.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (editor.isNew) "New event" else "Edit event", Modifier.weight(1f), style = RendaVanTheme.typography.titleMedium)
                    IconButton(onClick = component::dismissEventEditor) { EventDaysViewCloseIcon() }
                }
                // EventEditorPopup's result is invoked with this Column's scope, so the editor
                // content is laid out under the header.
                EventEditorPopup(editor, component)(this)
            }
        }
    }
}

@Composable
private fun DeleteChoiceDialog(component: CalendarPaneComponent) {
    val event by component.pendingDelete.collectAsState()
    // Nothing is drawn while no recurring delete is pending.
    val pending = event ?: return
    AlertDialog(
        onDismissRequest = component::dismissDelete,
        title = { Text(pending.title) },
        text = {
            Column {
                // For a recurring event that is not editable this list is empty, which leaves only
                // Cancel. Each button deletes with its scope, which also clears pendingDelete.
                component.recurrenceModifyActions(pending).forEach { action ->
                    TextButton(onClick = { component.deleteEvent(pending, action) }) { Text(action.toStringValue()) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = component::dismissDelete) { Text(stringResource(Res.string.cancel)) } },
    )
}

@Composable
private fun RemindersDialog(component: CalendarPaneComponent) {
    val show by component.showReminders.collectAsState()
    // The reminders list is collected only while the dialog is open.
    if (!show) return
    val reminders by component.reminders.collectAsState()
    AlertDialog(
        onDismissRequest = component::dismissReminders,
        title = { Text("Reminders") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (reminders.isEmpty()) Text("No reminders")
                reminders.forEach { event ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(event.title, style = RendaVanTheme.typography.labelLarge)
                            Text(event.timeText(), style = RendaVanTheme.typography.labelSmall)
                        }
                        // The dismissed occurrence is added to dismissedReminders, which feeds the
                        // reminders combine, so it drops from the list and the toolbar badge.
                        TextButton(onClick = { component.dismissReminder(event) }) { Text("Dismiss") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = component::dismissReminders) { Text(stringResource(Res.string.close)) } },
    )
}
