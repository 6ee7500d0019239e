/*
 * Renders the control for how a custom recurrence ends: a dropdown picks one of the end entries
 * built from the start time. Depending on that pick, it shows a positive occurrence-count field, a
 * date picker, or nothing. The selected end lives in local state, and an effect pushes each new
 * value to onEndChange. getTitle supplies the labels for both the dropdown items and the current
 * selection.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence.view

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.after
import app.rendavan.desktop.desktop.generated.resources.end
import app.rendavan.desktop.desktop.generated.resources.no_end_date
import app.rendavan.desktop.desktop.generated.resources.occurrence
import app.rendavan.desktop.desktop.generated.resources.on_this_day

import java.time.LocalDateTime

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceEnd
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceSection
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceTextField
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun CustomRecurrenceEndRow(
    startTime: LocalDateTime,
    end: CustomRecurrenceEnd,
    onEndChange: (CustomRecurrenceEnd) -> Unit
) {
    // Rebuilt when startTime changes, so the defaults follow the event's start.
    val items = remember(startTime) { CustomRecurrenceEnd.Entries(startTime) }
    // Seeded from end only on first composition, so a later end passed in by the caller does not
    // reset the selection.
    var selectedItem by remember { mutableStateOf(end) }

    // Report every change of the selection back to the caller.
    LaunchedEffect(selectedItem) { onEndChange(selectedItem) }

    // The effect also runs once on entry, so the caller receives the initial end immediately.
    CustomRecurrenceSection(
        label = stringResource(Res.string.end)
    ) {
        // The titles list keeps the order of items, so a clicked index maps straight back to the
        // matching entry.
        CalendarDropdownButton(
            selectedItem = selectedItem.getTitle(),
            items = items.map { it.getTitle() },
            onItemClick = { index -> selectedItem = items[index] }
        )

        // Binding to a new val gives a smart-cast snapshot; selectedItem is a delegated var and
        // cannot be smart-cast.
        when (val end = selectedItem) {
            is CustomRecurrenceEnd.After -> {
                // Input that is empty, non-numeric, zero or negative is ignored and keeps the
                // previous count; typing "3" copies the After with 3.
                CustomRecurrenceTextField(
                    value = end.occurrence.toString(),
                    onValueChange = { value ->
                        value.toIntOrNull()?.takeIf { it > 0 }?.let { selectedItem = (selectedItem as CustomRecurrenceEnd.After).copy(it) }
                    }
                )
                Text(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    text = stringResource(Res.string.occurrence),
                    style = RendaVanTheme.typography.labelMedium
                )
            }

            is CustomRecurrenceEnd.OnThisDay -> {
                // Each picked date replaces the selection with a new OnThisDay.
                CalendarDatePickerButton(
                    onDateChange = { dateTime -> selectedItem = CustomRecurrenceEnd.OnThisDay(dateTime) },
                    dateTime = end.dateTime
                )
            }

            else -> Unit
        }

    }
}

@Composable
fun CustomRecurrenceEnd.getTitle(): String {
    // The when has no else, so these three cases must cover every CustomRecurrenceEnd subtype.
    return when (this) {
        is CustomRecurrenceEnd.After -> stringResource(Res.string.after)
        is CustomRecurrenceEnd.NoEndDate -> stringResource(Res.string.no_end_date)
        is CustomRecurrenceEnd.OnThisDay -> stringResource(Res.string.on_this_day)
    }
}
