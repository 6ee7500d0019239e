/*
 * Converts between the editor's CustomRecurrence values and the library's EventRecurrence rule,
 * and turns a rule into English text. from fills every field, taking what the rule states and
 * otherwise defaults from the event start, so switching frequency in the editor finds usable
 * values. toRule writes only the fields that the chosen frequency and end use. describe uses the
 * unit and position helpers to build the summary.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import com.android.eascalendarcommon.EventRecurrence
import com.android.eascalendarcommon.EventRecurrence.Frequency
import com.ninefolders.hd3.domain.model.calendar.toDayOfWeek
import com.ninefolders.hd3.domain.model.calendar.toWeekDay
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.EnumSet
import java.util.Locale

/**
 * What the custom recurrence editor holds: every [interval] [frequency]s, on [weekDays] (weekly),
 * on day [monthDay] or on the [position] [dayOfWeek] (monthly and yearly, in [month] for yearly),
 * until [end].
 */
data class CustomRecurrence(
    val frequency: Frequency,
    val interval: Int,
    val weekDays: Set<EventRecurrence.WeekDay>,
    val byPosition: Boolean,
    val monthDay: Int,
    val position: CustomRecurrencePosition,
    val dayOfWeek: CustomRecurrenceDayOfWeek,
    val month: CustomRecurrenceMonth,
    val end: CustomRecurrenceEnd,
) {
    /**
     * Fields the chosen frequency does not use stay at the new rule's defaults; a daily rule, for
     * example, gets no days.
     */
    fun toRule(): EventRecurrence = EventRecurrence().also { r ->
        r.freq = frequency
        r.interval = interval
        when (frequency) {
            Frequency.DAILY -> Unit
            // EnumSet.copyOf of a plain collection needs at least one element. The weekly editor
            // never empties weekDays, and from always supplies a day.
            Frequency.WEEKLY -> r.byDay = EnumSet.copyOf(weekDays)
            Frequency.MONTHLY, Frequency.YEARLY -> {
                // The weekday-position form writes the weekday set with bySetPos; otherwise only
                // the day of the month is written.
                if (byPosition) {
                    r.byDay = EnumSet.copyOf(dayOfWeek.raw)
                    r.bySetPos = position.raw
                } else {
                    r.byMonthDay = monthDay
                }
                if (frequency == Frequency.YEARLY) r.byMonth = month.raw
            }
        }
        // A count ends the rule after that many occurrences. An end date keeps only its date,
        // dropping the time.
        when (end) {
            is CustomRecurrenceEnd.After -> r.count = end.occurrence
            is CustomRecurrenceEnd.OnThisDay -> r.until = end.dateTime.toLocalDate()
            CustomRecurrenceEnd.NoEndDate -> Unit
        }
    }

    companion object {
        /** The editor's values for [rule], or defaults taken from the event's [start]. */
        fun from(rule: EventRecurrence?, start: LocalDateTime): CustomRecurrence {
            val startDay = start.dayOfWeek.toWeekDay()
            // An empty day list counts as none, so weekDays falls back to the start's weekday and
            // byPosition is false.
            val days = rule?.byDay?.takeIf { it.isNotEmpty() }
            // The position falls back to the start's week of the month: the 15th gives (15 - 1) /
            // 7 + 1 = 3. If that also yields nothing, Last is used.
            return CustomRecurrence(
                frequency = rule?.freq ?: Frequency.WEEKLY,
                interval = rule?.interval ?: 1,
                weekDays = days ?: setOf(startDay),
                byPosition = days != null,
                monthDay = rule?.byMonthDay?.takeIf { it != 0 } ?: start.dayOfMonth,
                position = CustomRecurrencePosition.instance(rule?.bySetPos ?: 0)
                    ?: CustomRecurrencePosition.instance((start.dayOfMonth - 1) / 7 + 1) ?: CustomRecurrencePosition.Last,
                dayOfWeek = CustomRecurrenceDayOfWeek.of(EnumSet.copyOf(days ?: setOf(startDay))),
                month = CustomRecurrenceMonth.fromNumber(rule?.byMonth ?: 0) ?: CustomRecurrenceMonth.fromNumber(start.monthValue)!!,
                end = when {
                    // A rule with neither a positive count nor an until date never ends.
                    rule == null -> CustomRecurrenceEnd.NoEndDate
                    rule.count > 0 -> CustomRecurrenceEnd.After(rule.count)
                    // The until date gets the start's time of day, because the end type holds a
                    // date-time.
                    rule.until != null -> CustomRecurrenceEnd.OnThisDay(rule.until!!.atTime(start.toLocalTime()))
                    else -> CustomRecurrenceEnd.NoEndDate
                },
            )
        }
    }
}

/**
 * The singular unit word. describe and the frequency dropdown add an "s" or use it as shown.
 */
fun Frequency.unit(): String = when (this) {
    Frequency.DAILY -> "day"
    Frequency.WEEKLY -> "week"
    Frequency.MONTHLY -> "month"
    Frequency.YEARLY -> "year"
}

private fun EventRecurrence.WeekDay.displayName() = toDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault())

/**
 * Values without a word print as a number with a dot, so 5 gives "5.".
 */
private fun positionName(raw: Int) = when (raw) {
    1 -> "first"; 2 -> "second"; 3 -> "third"; 4 -> "fourth"; -1 -> "last"; else -> "$raw."
}

/** The rule in words, e.g. "Every 2 weeks on Monday, Wednesday, 10 times". */
fun EventRecurrence.describe(): String = buildString {
    // An interval of 1 gives "Every week"; 2 gives "Every 2 weeks".
    append(if (interval == 1) "Every ${freq.unit()}" else "Every $interval ${freq.unit()}s")
    val days = when {
        byDay.isEmpty() -> null
        EventRecurrence.isDays(byDay) -> "day"
        EventRecurrence.isWeekDay(byDay) -> "weekday"
        EventRecurrence.isWeekend(byDay) -> "weekend day"
        else -> byDay.joinToString(", ") { it.displayName() }
    }
    // The month comes before the days, as in "Every year in March on day 5".
    if (byMonth != 0) append(" in ").append(java.time.Month.of(byMonth).getDisplayName(TextStyle.FULL, Locale.getDefault()))
    when {
        // A set position turns the days into the position form, as in "Every month on the last
        // Friday".
        days != null && bySetPos != 0 -> append(" on the ${positionName(bySetPos)} $days")
        days != null -> append(" on $days")
        byMonthDay != 0 -> append(" on day $byMonthDay")
    }
    if (count > 0) append(", $count times")
    until?.let { append(", until $it") }
}
