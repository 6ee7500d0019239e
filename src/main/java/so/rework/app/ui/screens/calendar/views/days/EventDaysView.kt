/*
 * Lays out one or more days as a time grid. A fixed header row holds each day's name and its
 * all-day events. Below it, a scrolling area holds an hour column and one column per day. Each
 * timed event is placed by its minutes from midnight and put into a lane when it overlaps another.
 * A double-tap on a day column asks the component for a new event at that hour.
 */
package so.rework.app.ui.screens.calendar.views.days

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.views.CalendarViewComponent
import so.rework.app.ui.screens.calendar.views.EventChip
import so.rework.app.ui.theme.RendaVanTheme
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Every vertical position derives from this value: one hour is 48dp, so a full day column is
 * 1152dp tall.
 */
private val hourHeight = 48.dp
private val hourColumn = 56.dp

/** The hours of [days] side by side: all-day events on top, the others placed by their times. */
@Composable
fun EventDaysView(component: CalendarViewComponent, days: List<LocalDate>, modifier: Modifier = Modifier) {
    val events by component.events.collectAsState()
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Runs once when the view enters composition and scrolls to 8:00 (8 × 48dp = 384dp). Later
    // changes to days keep the user's scroll position.
    LaunchedEffect(Unit) { scroll.scrollTo(with(density) { (hourHeight * 8).roundToPx() }) }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth()) {
            // An empty cell as wide as the hour column keeps the headers aligned with the day
            // columns below.
            Box(Modifier.width(hourColumn))
            days.forEach { date ->
                Column(Modifier.weight(1f).border(0.5.dp, RendaVanTheme.colorScheme.contextMenuDivider).heightIn(min = 48.dp).padding(2.dp)) {
                    Text(
                        "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())} ${date.dayOfMonth}",
                        Modifier.fillMaxWidth().padding(2.dp),
                        textAlign = TextAlign.Center,
                        style = RendaVanTheme.typography.labelMedium,
                        color = if (date == LocalDate.now()) RendaVanTheme.colorScheme.primaryHighlight else RendaVanTheme.colorScheme.primaryText,
                    )
                    // A day's events split in two: all-day ones go here and the rest go to the
                    // grid, so no event appears twice on one day.
                    events.filter { it.isAllDayOn(date) }.forEach { EventChip(it, component, Modifier.fillMaxWidth(), showTime = false) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll)) {
            Column(Modifier.width(hourColumn)) {
                repeat(24) { hour ->
                    Text(
                        LocalTime.of(hour, 0).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)),
                        Modifier.height(hourHeight).padding(end = 4.dp).fillMaxWidth(),
                        textAlign = TextAlign.End,
                        style = RendaVanTheme.typography.labelSmall,
                        color = RendaVanTheme.colorScheme.secondaryText,
                    )
                }
            }
            days.forEach { date ->
                DayColumn(date, events.filter { !it.isAllDayOn(date) && it.isOn(date) }, component, Modifier.weight(1f))
            }
        }
    }
}

/** All-day events, and those that cover the whole day, go to the top row. */
private fun Event.isAllDayOn(date: LocalDate) =
    isOn(date) && (allDay || (start <= date.atStartOfDay() && end >= date.plusDays(1).atStartOfDay()))

@Composable
private fun DayColumn(date: LocalDate, events: List<Event>, component: CalendarViewComponent, modifier: Modifier) {
    BoxWithConstraints(
        modifier
            .height(hourHeight * 24)
            .border(0.5.dp, RendaVanTheme.colorScheme.contextMenuDivider)
            .pointerInput(date) {
                // The tap's y offset becomes an hour clamped to 0–23. Where an hour is 48px, y =
                // 500px gives 10.4, so the new event starts at 10:00.
                detectTapGestures(onDoubleTap = { offset ->
                    val hour = (offset.y / hourHeight.toPx()).toInt().coerceIn(0, 23)
                    component.showNewEvent(date.atTime(hour, 0))
                })
            }
    ) {
        // Overlapping events share the width: each takes the first lane free at its start.
        val lanes = mutableListOf<java.time.LocalDateTime>()
        // For 9–10, 9:30–11 and 10–10:30, the first goes to lane 0 and the second opens lane 1.
        // The third reuses lane 0, whose end of 10:00 is not after its start.
        val placed = events.sortedBy { it.start }.map { event ->
            val lane = lanes.indexOfFirst { it <= event.start }.takeIf { it >= 0 } ?: lanes.size.also { lanes += event.end }
            lanes[lane] = event.end
            event to lane
        }
        // The width is split by the day's total lane count, so two lanes anywhere in the day halve
        // every event in that column. coerceAtLeast keeps a day without events from dividing by
        // zero.
        val laneWidth = maxWidth / lanes.size.coerceAtLeast(1)
        placed.forEach { (event, lane) ->
            val from = if (event.start.toLocalDate() < date) 0L else Duration.between(date.atStartOfDay(), event.start).toMinutes()
            val to = if (event.end.toLocalDate() > date) 24 * 60L else Duration.between(date.atStartOfDay(), event.end).toMinutes()
            // For 10:00–10:15, y = 48dp × 600/60 = 480dp. The 15 minutes are raised to 20, giving
            // a 16dp chip.
            EventChip(
                event, component,
                Modifier
                    .offset(x = laneWidth * lane, y = hourHeight * (from / 60f))
                    .width(laneWidth)
                    .height(hourHeight * ((to - from).coerceAtLeast(20) / 60f))
                    .padding(1.dp),
                block = true,
            )
        }
    }
}
