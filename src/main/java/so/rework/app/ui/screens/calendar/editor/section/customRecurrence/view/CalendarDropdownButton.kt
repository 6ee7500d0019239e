/*
 * Two outlined buttons, each opening a drop-down beneath itself. One lists strings and reports the
 * index picked. The other shows a month calendar and reports a new date-time. Each keeps its own
 * expanded flag in remembered state. The button sets the flag, and a pick or a dismiss clears it.
 * On a pick, the flag is cleared before the callback runs, so the menu is already closing when the
 * caller reacts.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.buttons.OxOutlinedButton
import so.rework.app.ui.components.date.OxCalendarState
import so.rework.app.ui.components.date.OxCalendarView
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** A button showing [selectedItem]; it opens the list of [items] and reports the index chosen. */
@Composable
fun CalendarDropdownButton(selectedItem: String, items: List<String>, onItemClick: (index: Int) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OxOutlinedButton(onClick = { expanded = true }, contentPadding = PaddingValues(start = 12.dp, end = 4.dp)) {
            Text(selectedItem, maxLines = 1)
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        }
        // The menu is capped at 320dp high. The index passed to onItemClick is the item's position
        // in items, so callers map it back through the same list they passed in.
        OxDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            items.forEachIndexed { index, item ->
                OxDropdownMenuItem(text = item, onClick = { expanded = false; onItemClick(index) })
            }
        }
    }
}

/** A button showing the date of [dateTime]; it opens a month to pick another day (the time stays). */
@Composable
fun CalendarDatePickerButton(onDateChange: (LocalDateTime) -> Unit, dateTime: LocalDateTime, enabled: Boolean = true) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OxOutlinedButton(onClick = { expanded = true }, enabled = enabled, contentPadding = PaddingValues(horizontal = 12.dp)) {
            // Only the date is shown, in the default locale's medium style. The time of day is
            // kept but not displayed.
            Text(dateTime.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)), maxLines = 1)
        }
        OxDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, width = 300.dp) {
            // Keyed on dateTime, so when the caller passes a new value the calendar reopens on
            // that month with that day selected, instead of keeping its old state.
            val state = remember(dateTime) { OxCalendarState(YearMonth.from(dateTime), dateTime.toLocalDate()) }
            OxCalendarView(state = state) { date ->
                expanded = false
                // The picked day keeps the old time of day: 14:30 on the old date becomes 14:30 on
                // the picked date.
                onDateChange(date.atTime(dateTime.toLocalTime()))
            }
        }
    }
}
