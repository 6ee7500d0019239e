/*
 * Draws a month grid: a row of weekday names beginning at the component's start day, then six rows
 * of seven day cells. MonthView collects the focus date, the start day and the events from the
 * component. It derives each cell's date as a day offset from one first date, and hands each
 * DayCell only the events that fall on that date. DayCell shows a few event chips and a "+n" entry
 * that opens a dropdown listing every event of the day. Clicks go back to the component, either to
 * open the date or to start a new event.
 */
package so.rework.app.ui.screens.calendar.views.month

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.extensions.getAlignedStartDayOfWeek
import so.rework.app.ui.screens.calendar.views.CalendarViewComponent
import so.rework.app.ui.screens.calendar.views.EventChip
import so.rework.app.ui.theme.RendaVanTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * This is how many chips a cell shows before the rest collapse into the "+n" entry; with 5 events,
 * a cell shows 3 chips and "+2".
 */
private const val MAX_CHIPS = 3

/** Six weeks around the focus month; each day lists its events. A double-click on a day adds an event. */
@Composable
fun MonthView(component: CalendarViewComponent, modifier: Modifier = Modifier) {
    // Each collected flow recomposes the whole grid when it changes, so a new focus date, start
    // day or event list rebuilds all 42 cells.
    val focusDate by component.focusDate.collectAsState()
    val startDayOfWeek by component.startDayOfWeek.collectAsState()
    val events by component.events.collectAsState()
    val month = YearMonth.from(focusDate)
    // This is the date of the top-left cell; every other cell is a day offset from it. Cells whose
    // dates fall outside the focus month still appear, and inMonth marks them.
    val first = getAlignedStartDayOfWeek(month.atDay(1), startDayOfWeek)
    // Today is read from the system clock at each composition, so the today mark only moves when
    // the grid recomposes.
    val today = LocalDate.now()
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth()) {
            // The headers start at startDayOfWeek, and DayOfWeek.plus wraps past SUNDAY. For
            // example, starting on SUNDAY gives SUN, MON … SAT.
            repeat(7) {
                Text(
                    startDayOfWeek.plus(it.toLong()).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    Modifier.weight(1f).padding(4.dp),
                    textAlign = TextAlign.Center,
                    style = RendaVanTheme.typography.labelMedium,
                    color = RendaVanTheme.colorScheme.secondaryText,
                )
            }
        }
        // The grid always has six rows of seven, so it holds 42 cells whatever the month's length.
        repeat(6) { week ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                repeat(7) { day ->
                    val date = first.plusDays((week * 7 + day).toLong())
                    DayCell(
                        date = date,
                        inMonth = YearMonth.from(date) == month,
                        isToday = date == today,
                        events = events.filter { it.isOn(date) },
                        component = component,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * One day cell: the day number, the first chips and an overflow dropdown. showAll is remembered
 * for this cell, so opening one cell's dropdown leaves the others closed.
 */
@Composable
private fun DayCell(date: LocalDate, inMonth: Boolean, isToday: Boolean, events: List<Event>, component: CalendarViewComponent, modifier: Modifier) {
    var showAll by remember { mutableStateOf(false) }
    Column(
        modifier
            .border(0.5.dp, RendaVanTheme.colorScheme.contextMenuDivider)
            .combinedClickable(onClick = {}, onDoubleClick = { component.showNewEvent(date.atTime(9, 0)) })
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A plain click on the number, not the cell, calls onDateClick for this date.
        Text(
            date.dayOfMonth.toString(),
            Modifier.combinedClickable(onClick = { component.onDateClick(date) }).padding(horizontal = 4.dp),
            style = RendaVanTheme.typography.labelMedium,
            color = when {
                // Today is checked first, so today's number is highlighted even in a cell that
                // belongs to a neighbouring month.
                isToday -> RendaVanTheme.colorScheme.primaryHighlight
                inMonth -> RendaVanTheme.colorScheme.primaryText
                else -> RendaVanTheme.colorScheme.secondaryText
            },
        )
        // Only the first MAX_CHIPS events get chips here; the dropdown below lists all of them,
        // including the ones already shown.
        events.take(MAX_CHIPS).forEach { EventChip(it, component, Modifier.fillMaxWidth()) }
        // With MAX_CHIPS or fewer events there is no "+n" entry and no dropdown.
        if (events.size > MAX_CHIPS) {
            Box {
                Text(
                    "+${events.size - MAX_CHIPS}",
                    Modifier.combinedClickable(onClick = { showAll = true }).padding(horizontal = 4.dp),
                    style = RendaVanTheme.typography.labelSmall,
                )
                // The menu sits in the same Box as the "+n" text, so it opens next to it. Both the
                // dismiss request and the close button reset showAll.
                OxDropdownMenu(expanded = showAll, onDismissRequest = { showAll = false }, width = 240.dp) {
                    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(date.toString(), Modifier.weight(1f), style = RendaVanTheme.typography.labelLarge)
                        IconButton(onClick = { showAll = false }, content = CloseIcon)
                    }
                    events.forEach { EventChip(it, component, Modifier.width(220.dp).padding(horizontal = 8.dp, vertical = 2.dp)) }
                }
            }
        }
    }
}
