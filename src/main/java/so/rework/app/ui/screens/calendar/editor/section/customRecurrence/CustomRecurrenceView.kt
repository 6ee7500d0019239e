/*
 * Edits one CustomRecurrence without holding state of its own. Each control builds a copy with one
 * field changed and passes it to onChange, and the caller's new value drives the next
 * recomposition. Which rows show depends on the frequency: nothing extra for daily, weekday
 * checkboxes for weekly, and for monthly and yearly a choice between day of month and weekday
 * position, with yearly adding a month. The end row always shows.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.eascalendarcommon.EventRecurrence
import com.android.eascalendarcommon.EventRecurrence.Frequency
import com.ninefolders.hd3.domain.model.calendar.toDayOfWeek
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view.CalendarDropdownButton
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view.CustomRecurrenceEndRow
import so.rework.app.ui.theme.RendaVanTheme
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/** The custom recurrence editor: interval and unit, the days, and the end. Every change is reported. */
@Composable
fun CustomRecurrenceView(startTime: LocalDateTime, value: CustomRecurrence, onChange: (CustomRecurrence) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        CustomRecurrenceSection(label = "Repeat every") {
            // Only whole numbers above 0 are passed on. Typing 0 or clearing the field leaves
            // interval unchanged, while the field still shows what was typed.
            CustomRecurrenceTextField(value = value.interval.toString()) { text ->
                text.toIntOrNull()?.takeIf { it > 0 }?.let { onChange(value.copy(interval = it)) }
            }
            // Items are built from Frequency.entries, so an item index maps straight back to a
            // frequency. Switching frequency keeps all other fields.
            CalendarDropdownButton(
                selectedItem = value.frequency.unit(),
                items = Frequency.entries.map { it.unit() },
                onItemClick = { onChange(value.copy(frequency = Frequency.entries[it])) },
            )
        }
        when (value.frequency) {
            Frequency.DAILY -> Unit
            Frequency.WEEKLY -> CustomRecurrenceSection(label = "On") {
                // Every weekday gets a checkbox, ticked when it is in weekDays.
                EventRecurrence.WeekDay.entries.forEach { day ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OxCheckbox(
                            checked = day in value.weekDays,
                            onCheckedChange = { checked ->
                                val days = if (checked) value.weekDays + day else value.weekDays - day
                                if (days.isNotEmpty()) onChange(value.copy(weekDays = days))
                            },
                            size = 18.dp,
                        )
                        Text(
                            day.toDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                            Modifier.align(Alignment.CenterVertically),
                            style = RendaVanTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Frequency.MONTHLY, Frequency.YEARLY -> {
                // Only yearly rules pick a month. toRule writes it only for YEARLY.
                if (value.frequency == Frequency.YEARLY) {
                    CustomRecurrenceSection(label = "In") {
                        CalendarDropdownButton(
                            selectedItem = value.month.toStringValue(),
                            items = CustomRecurrenceMonth.entries.map { it.toStringValue() },
                            onItemClick = { onChange(value.copy(month = CustomRecurrenceMonth.entries[it])) },
                        )
                    }
                }
                CustomRecurrenceSection(label = "On") {
                    // Item 0 is the day-of-month form and item 1 the weekday form. The day number
                    // comes from the rule or the start, and no control here changes it.
                    CalendarDropdownButton(
                        selectedItem = if (value.byPosition) "Day of the week" else "Day ${value.monthDay}",
                        items = listOf("Day ${value.monthDay}", "Day of the week"),
                        onItemClick = { onChange(value.copy(byPosition = it == 1)) },
                    )
                    // Position and weekday matter only in the weekday form, so they show only
                    // there.
                    if (value.byPosition) {
                        CalendarDropdownButton(
                            selectedItem = value.position.toStringValue(),
                            items = CustomRecurrencePosition.entries.map { it.toStringValue() },
                            onItemClick = { onChange(value.copy(position = CustomRecurrencePosition.entries[it])) },
                        )
                        CalendarDropdownButton(
                            selectedItem = value.dayOfWeek.toStringValue(),
                            items = CustomRecurrenceDayOfWeek.entries.map { it.toStringValue() },
                            onItemClick = { onChange(value.copy(dayOfWeek = CustomRecurrenceDayOfWeek.entries[it])) },
                        )
                    }
                }
            }
        }
        // The end row gets startTime as well as the current end, and its choice replaces only the
        // end field.
        CustomRecurrenceEndRow(startTime = startTime, end = value.end) { onChange(value.copy(end = it)) }
    }
}
