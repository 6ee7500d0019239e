/*
 * Draws a month grid for picking a date, with OxCalendarState holding the shown month and the
 * selected day as Compose state. OxCalendarView reads that state on each composition. The header
 * prints the month and the arrows step it. visibleDays() supplies the 42 dates, laid out as six
 * rows of seven. A day click writes both fields of the state before calling onDateClick, so the
 * grid redraws on the clicked day's month.
 */
package so.rework.app.ui.components.date

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * The month shown by an OxCalendarView and the day marked in it.
 */
@Stable
class OxCalendarState(
    month: YearMonth = YearMonth.now(),
    selectedDate: LocalDate = LocalDate.now(),
    val firstDayOfWeek: DayOfWeek = DayOfWeek.SUNDAY,
) {
    /**
     * Both fields are snapshot state, so any composable reading them, such as the grid, recomposes
     * when the arrows or a click change them.
     */
    var month by mutableStateOf(month)
    var selectedDate by mutableStateOf(selectedDate)

    /** The six weeks drawn for the month, starting on firstDayOfWeek. */
    fun visibleDays(): List<LocalDate> {
        val first = month.atDay(1)
        // Counts the days between the week's first day and the 1st, mod 7. Example: a month
        // starting on Wednesday (3) with firstDayOfWeek SUNDAY (7) gives (3 - 7 + 7) % 7 = 3, so
        // the grid starts three days earlier, on a Sunday. A month that starts on firstDayOfWeek
        // gives 0.
        val lead = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val start = first.minusDays(lead.toLong())
        // 42 days is always six full rows. At most 6 lead days plus 31 days is 37, so every month
        // fits, and days of the next month fill the rest.
        return List(42) { start.plusDays(it.toLong()) }
    }
}

/**
 * Month grid with previous/next arrows. A click selects the day, moves to its month and reports it.
 */
@Composable
fun OxCalendarView(
    modifier: Modifier = Modifier,
    state: OxCalendarState,
    onDateClick: (LocalDate) -> Unit,
) = Column(modifier.padding(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${state.month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${state.month.year}",
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            style = RendaVanTheme.typography.titleSmall,
        )
        // The arrows move only the shown month. selectedDate keeps its date, so the circle appears
        // only where that date falls in the new grid.
        IconButton(onClick = { state.month = state.month.minusMonths(1) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null)
        }
        IconButton(onClick = { state.month = state.month.plusMonths(1) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
        }
    }
    Row {
        // DayOfWeek.plus wraps round the week, so starting from SATURDAY the labels run Saturday,
        // Sunday, Monday and on. This matches the column order of visibleDays().
        repeat(7) {
            Text(
                state.firstDayOfWeek.plus(it.toLong()).getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = RendaVanTheme.typography.labelSmall,
                color = RendaVanTheme.colorScheme.secondaryText,
            )
        }
    }
    // Read once for each composition of the grid and compared with every cell.
    val today = LocalDate.now()
    // chunked(7) cuts the 42 days into the six week rows.
    state.visibleDays().chunked(7).forEach { week ->
        Row(horizontalArrangement = Arrangement.SpaceEvenly) {
            week.forEach { day ->
                val selected = day == state.selectedDate
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(2.dp)
                        .background(
                            when {
                                // Only the selected day gets the filled circle; every other cell
                                // stays transparent.
                                selected -> RendaVanTheme.colorScheme.datePickerSelectedContainer
                                else -> Color.Transparent
                            },
                            CircleShape,
                        )
                        .clickable {
                            // The month moves to the clicked day's month, so a click on a greyed
                            // day of the previous or next month turns the view to that month.
                            // onDateClick runs last, when the state already holds the new date.
                            state.selectedDate = day
                            state.month = YearMonth.from(day)
                            onDateClick(day)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        day.dayOfMonth.toString(),
                        style = RendaVanTheme.typography.labelSmall,
                        color = when {
                            // Today is checked first, so it keeps the highlight colour even when
                            // it falls among a neighbouring month's spill-over days. Other such
                            // days are greyed.
                            day == today -> RendaVanTheme.colorScheme.primaryHighlight
                            YearMonth.from(day) != state.month -> RendaVanTheme.colorScheme.secondaryText
                            else -> RendaVanTheme.colorScheme.primaryText
                        },
                    )
                }
            }
        }
    }
}
