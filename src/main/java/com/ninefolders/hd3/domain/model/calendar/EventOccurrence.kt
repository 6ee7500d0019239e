package com.ninefolders.hd3.domain.model.calendar

import com.android.eascalendarcommon.EventRecurrence
import com.android.eascalendarcommon.EventRecurrence.Frequency
import com.ninefolders.hd3.domain.entity.EventEntity
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

/** One time an event takes place: the event itself for a single event, one instance of a series. */
data class EventOccurrence(val event: EventEntity, val start: LocalDateTime, val end: LocalDateTime)

fun EventRecurrence.WeekDay.toDayOfWeek(): DayOfWeek = DayOfWeek.of((ordinal + 6) % 7 + 1)

fun DayOfWeek.toWeekDay(): EventRecurrence.WeekDay = EventRecurrence.WeekDay.entries[value % 7]

/** The recurrence of this event, or null for a single event (or a rule it cannot read). */
fun EventEntity.recurrence(): EventRecurrence? =
    rrule?.let { r -> runCatching { EventRecurrence().apply { parse(r) } }.getOrNull() }

/**
 * The times this event takes place that overlap the days [from]..[to] (both included), in order. A
 * series is walked from its first instance, so COUNT holds; its exception dates are left out.
 */
fun EventEntity.occurrences(from: LocalDate, to: LocalDate): List<EventOccurrence> {
    val length = Duration.between(start, end)
    val windowStart = from.atStartOfDay()
    val windowEnd = to.plusDays(1).atStartOfDay()
    fun overlaps(s: LocalDateTime) = s < windowEnd && (s.plus(length) > windowStart || s >= windowStart)
    val rule = recurrence() ?: return if (overlaps(start)) listOf(EventOccurrence(this, start, end)) else emptyList()

    val result = mutableListOf<EventOccurrence>()
    var made = 0
    for (date in rule.dates(start.toLocalDate())) {
        if (date > to || rule.until?.let { date > it } == true) break
        if (rule.count > 0 && made >= rule.count) break
        made++
        val s = date.atTime(start.toLocalTime())
        if (date !in exceptionDates && overlaps(s)) result += EventOccurrence(this, s, s.plus(length))
    }
    return result
}

/** The dates the rule gives from [first] on, in order (at most 100 000 periods are walked). */
private fun EventRecurrence.dates(first: LocalDate): Sequence<LocalDate> = sequence {
    val step = interval.toLong()
    for (k in 0L until 100_000L) {
        val candidates: List<LocalDate> = when (freq) {
            Frequency.DAILY -> listOf(first.plusDays(k * step))
            Frequency.WEEKLY -> {
                val weekStart = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(k * step)
                val days = byDay.ifEmpty { setOf(first.dayOfWeek.toWeekDay()) }
                days.map { weekStart.with(TemporalAdjusters.nextOrSame(it.toDayOfWeek())) }.sorted()
            }
            Frequency.MONTHLY -> listOfNotNull(dayIn(YearMonth.from(first).plusMonths(k * step), first))
            Frequency.YEARLY -> {
                val month = if (byMonth in 1..12) byMonth else first.monthValue
                listOfNotNull(dayIn(YearMonth.of(first.year, month).plusYears(k * step), first))
            }
        }
        candidates.filter { it >= first }.forEach { yield(it) }
    }
}

/** The day of [month] the rule picks: the n-th (or last) of its weekdays, a day of the month, or the first date's day. */
private fun EventRecurrence.dayIn(month: YearMonth, first: LocalDate): LocalDate? {
    if (byDay.size > 1 && bySetPos != 0) {
        // e.g. the last weekday of the month: the n-th of the month's days that are in byDay.
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }.filter { it.dayOfWeek.toWeekDay() in byDay }
        return if (bySetPos < 0) days.getOrNull(days.size + bySetPos) else days.getOrNull(bySetPos - 1)
    }
    val weekDay = byDay.firstOrNull()
    if (weekDay != null) {
        val dayOfWeek = weekDay.toDayOfWeek()
        val position = if (bySetPos != 0) bySetPos else (first.dayOfMonth - 1) / 7 + 1
        return if (position < 0) {
            month.atEndOfMonth().with(TemporalAdjusters.previousOrSame(dayOfWeek))
        } else {
            month.atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(position, dayOfWeek)).takeIf { YearMonth.from(it) == month }
        }
    }
    val day = if (byMonthDay != 0) byMonthDay else first.dayOfMonth
    return if (day <= month.lengthOfMonth()) month.atDay(day) else null
}
