/*
 * Stands in for com.android.eascalendarcommon.EventRecurrence, the recurrence-rule (RFC 5545 RRULE)
 * model of the calendar common library, which no Maven repository serves. Written from this
 * program's callers: the weekday enum, the exact-set checks isDays / isWeekDay / isWeekend, and
 * parsing and writing the RRULE fields the calendar uses (FREQ, INTERVAL, COUNT, UNTIL, BYDAY,
 * BYMONTHDAY, BYMONTH, BYSETPOS).
 */
package com.android.eascalendarcommon

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.EnumSet

class EventRecurrence {
    enum class WeekDay { SU, MO, TU, WE, TH, FR, SA }

    enum class Frequency { DAILY, WEEKLY, MONTHLY, YEARLY }

    var freq: Frequency = Frequency.DAILY
    var interval: Int = 1
    var count: Int = 0
    var until: LocalDate? = null
    var byDay: EnumSet<WeekDay> = EnumSet.noneOf(WeekDay::class.java)
    /** The position of [byDay] within the month (1..4, -1 = last), 0 for none. */
    var bySetPos: Int = 0
    var byMonthDay: Int = 0
    var byMonth: Int = 0

    /** Reads an RRULE value such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"; throws on a rule it cannot read. */
    fun parse(rule: String) {
        rule.removePrefix("RRULE:").split(';').filter { it.isNotBlank() }.forEach { part ->
            val (key, value) = part.split('=', limit = 2).let { it[0].uppercase() to it.getOrElse(1) { "" } }
            when (key) {
                "FREQ" -> freq = Frequency.valueOf(value.uppercase())
                "INTERVAL" -> interval = value.toInt()
                "COUNT" -> count = value.toInt()
                "UNTIL" -> until = LocalDate.parse(value.take(8), DateTimeFormatter.BASIC_ISO_DATE)
                "BYDAY" -> value.split(',').forEach { d ->
                    val day = d.takeLast(2)
                    d.dropLast(2).takeIf { it.isNotEmpty() }?.let { bySetPos = it.toInt() }
                    byDay.add(WeekDay.valueOf(day))
                }
                "BYSETPOS" -> bySetPos = value.toInt()
                "BYMONTHDAY" -> byMonthDay = value.toInt()
                "BYMONTH" -> byMonth = value.toInt()
                "WKST" -> Unit
                else -> throw IllegalArgumentException("Unsupported recurrence part $part")
            }
        }
        require(interval > 0 && count >= 0) { "Bad recurrence $rule" }
    }

    override fun toString(): String = buildList {
        add("FREQ=$freq")
        if (interval > 1) add("INTERVAL=$interval")
        if (count > 0) add("COUNT=$count")
        until?.let { add("UNTIL=" + it.format(DateTimeFormatter.BASIC_ISO_DATE)) }
        if (byDay.isNotEmpty()) add("BYDAY=" + byDay.joinToString(","))
        if (bySetPos != 0) add("BYSETPOS=$bySetPos")
        if (byMonthDay != 0) add("BYMONTHDAY=$byMonthDay")
        if (byMonth != 0) add("BYMONTH=$byMonth")
    }.joinToString(";")

    companion object {
        private val weekdays = EnumSet.of(WeekDay.MO, WeekDay.TU, WeekDay.WE, WeekDay.TH, WeekDay.FR)
        private val weekend = EnumSet.of(WeekDay.SA, WeekDay.SU)

        /** True when [days] holds every day of the week. */
        @JvmStatic
        fun isDays(days: Set<WeekDay>): Boolean = days.size == WeekDay.entries.size

        /** True when [days] is exactly Monday to Friday. */
        @JvmStatic
        fun isWeekDay(days: Set<WeekDay>): Boolean = days == weekdays

        /** True when [days] is exactly Saturday and Sunday. */
        @JvmStatic
        fun isWeekend(days: Set<WeekDay>): Boolean = days == weekend
    }
}
