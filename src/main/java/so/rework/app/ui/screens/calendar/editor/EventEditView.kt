/*
 * Lays out the event editor form over an EventEditComponent. Each field reads one of its state
 * flows and writes edits straight back into it. Times go through onStartChange and onEndChange
 * instead, so the length is kept and an end before the start is refused. The colour menu shows
 * only when the component reports the chosen calendar's account as CalDAV or Google, and the
 * repeat rows only when canRepeat is true. Save calls component.save, which checks the input again
 * and reports through its own onSaved callback. Cancel only calls onDismiss.
 */
package so.rework.app.ui.screens.calendar.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.save
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.buttons.OxOutlinedButton
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.screens.calendar.editor.section.CalendarEventColorChevron
import so.rework.app.ui.screens.calendar.editor.section.EventColorMenuContent
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceSection
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceView
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view.CalendarDatePickerButton
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view.CalendarDropdownButton
import so.rework.app.ui.theme.RendaVanTheme
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * These are the 48 half-hour slots of a day. Index 3 gives 3 / 2 = 1 hour and 3 % 2 * 30 = 30
 * minutes, so 01:30; index 47 gives 23:30.
 */
private val times = List(48) { LocalTime.of(it / 2, it % 2 * 30) }
/**
 * Reminder choices in minutes before the start, where null means no reminder. The dropdown lists
 * them in this order, so an item index picks the value here.
 */
private val reminders = listOf(null, 0, 5, 10, 15, 30, 60, 1440)

/**
 * Any count without its own label gets the generic text, so 60 reads "60 minutes before".
 */
private fun reminderText(minutes: Int?) = when (minutes) {
    null -> "None"
    0 -> "At start"
    1440 -> "1 day before"
    else -> "$minutes minutes before"
}

/** The event editor: what, when, where, which calendar, colour, reminder and recurrence; Save or Cancel. */
@Composable
fun EventEditView(component: EventEditComponent, onDismiss: () -> Unit) {
    val title by component.title.collectAsState()
    val location by component.location.collectAsState()
    val description by component.description.collectAsState()
    val start by component.start.collectAsState()
    val end by component.end.collectAsState()
    val allDay by component.allDay.collectAsState()
    val calendarId by component.calendarId.collectAsState()
    val reminder by component.reminderMinutes.collectAsState()
    val repeats by component.repeats.collectAsState()
    val recurrence by component.recurrence.collectAsState()
    val saving by component.saving.collectAsState()
    val error by component.error.collectAsState()
    // eventColor is kept as a State instead of delegated, because the chevron takes the State
    // object itself.
    val eventColor = component.eventColor.collectAsState()
    // The colour menu's open flag survives recomposition and is shared by the button, the chevron
    // and the menu content.
    val colorMenuExpand = remember { mutableStateOf(false) }
    // An existing event is offered only the calendars of its own account. The calendar dropdown
    // below indexes into this same list.
    val calendars = component.selectableCalendars()

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        OxScrollableColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OxOutlinedTextField(
                    value = title,
                    onValueChange = { component.title.value = it },
                    modifier = Modifier.width(440.dp),
                    textStyle = RendaVanTheme.typography.bodyMedium,
                    placeholder = { Text("Title") },
                )
                // This is asked on every recomposition, so picking a calendar of another account
                // can show or hide the colour button.
                if (component.isCalDavEventColor() || component.isGoogleEventColor()) {
                    Box {
                        OxOutlinedButton(onClick = { colorMenuExpand.value = !colorMenuExpand.value }, Modifier.testTag("eventColor")) {
                            with(CalendarEventColorChevron(eventColor, colorMenuExpand)) { invoke() }
                        }
                        OxDropdownMenu(expanded = colorMenuExpand.value, onDismissRequest = { colorMenuExpand.value = false }) {
                            with(EventColorMenuContent(component, colorMenuExpand)) { invoke() }
                        }
                    }
                }
            }
            CustomRecurrenceSection(label = "Starts") {
                // Date changes go through onStartChange, which moves the end by the same amount so
                // the event keeps its length.
                CalendarDatePickerButton(onDateChange = component::onStartChange, dateTime = start)
                // All-day events hide the time, because save keeps only the date and uses its
                // midnight.
                if (!allDay) TimeButton(start, component::onStartChange)
                OxCheckbox(checked = allDay, onCheckedChange = { component.allDay.value = it }, size = 18.dp)
                Text("All day", style = RendaVanTheme.typography.labelMedium)
            }
            CustomRecurrenceSection(label = "Ends") {
                // onEndChange ignores an end earlier than the start, so the old end stays shown.
                CalendarDatePickerButton(onDateChange = component::onEndChange, dateTime = end)
                if (!allDay) TimeButton(end, component::onEndChange)
            }
            CustomRecurrenceSection(label = "Calendar") {
                // selectedItem is empty when calendarId matches no offered calendar, such as the
                // -1 the component uses when it has none.
                CalendarDropdownButton(
                    selectedItem = calendars.firstOrNull { it.id == calendarId }?.name ?: "",
                    items = calendars.map { it.name },
                    onItemClick = { component.calendarId.value = calendars[it].id },
                )
            }
            OxOutlinedTextField(
                value = location,
                onValueChange = { component.location.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = RendaVanTheme.typography.bodyMedium,
                placeholder = { Text("Location") },
            )
            OxOutlinedTextField(
                value = description,
                onValueChange = { component.description.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = RendaVanTheme.typography.bodyMedium,
                placeholder = { Text("Description") },
            )
            CustomRecurrenceSection(label = "Reminder") {
                CalendarDropdownButton(
                    selectedItem = reminderText(reminder),
                    items = reminders.map(::reminderText),
                    onItemClick = { component.reminderMinutes.value = reminders[it] },
                )
            }
            // This is hidden when one instance of a recurring series is edited, and in that case
            // the component saves no rule.
            if (component.canRepeat) {
                CustomRecurrenceSection(label = "Repeat") {
                    CalendarDropdownButton(
                        selectedItem = if (repeats) "Repeats" else "Does not repeat",
                        items = listOf("Does not repeat", "Repeats"),
                        onItemClick = { component.repeats.value = it == 1 },
                    )
                }
                // Shown only while repeats is on. Each change replaces the whole CustomRecurrence
                // value held by the component.
                if (repeats) CustomRecurrenceView(start, recurrence) { component.recurrence.value = it }
            }
        }
        // A failed save's message is shown here. Starting another save clears it.
        error?.let { Text(it, color = RendaVanTheme.colorScheme.danger, style = RendaVanTheme.typography.labelSmall) }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            OxSecondaryButton(onClick = onDismiss, text = stringResource(Res.string.cancel))
            Spacer(Modifier.width(8.dp))
            // enabled repeats part of canSave. save itself also checks the calendar and ignores a
            // press while a save is running.
            OxPrimaryButton(
                onClick = component::save,
                text = stringResource(Res.string.save),
                enabled = !saving && title.isNotBlank() && end >= start,
            )
        }
    }
}

@Composable
private fun TimeButton(dateTime: LocalDateTime, onChange: (LocalDateTime) -> Unit) {
    // The localized short style makes the labels follow the system locale, for example 1:30 PM or
    // 13:30.
    val format = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    // A time off the half-hour grid still shows as the selected text but matches no item. Choosing
    // an item keeps the date, sets that slot's time, and passes the result to onChange.
    CalendarDropdownButton(
        selectedItem = dateTime.toLocalTime().format(format),
        items = times.map { it.format(format) },
        onItemClick = { onChange(dateTime.toLocalDate().atTime(times[it])) },
    )
}
