/*
 * Checks, with no UI, how recurrence rules expand into occurrences and how the custom recurrence
 * editor's model maps to and from rule strings. Events come from event(), which fixes every field
 * but the rule, start and exception dates and makes each instance one hour long.
 */
package so.rework.app.ui.screens.calendar

import com.android.eascalendarcommon.EventRecurrence
import com.ninefolders.hd3.domain.entity.EventEntity
import com.ninefolders.hd3.domain.model.calendar.occurrences
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrence
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceDayOfWeek
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceEnd
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrenceMonth
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrencePosition
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.EnumSet
import kotlin.test.Test
import kotlin.test.assertEquals

class CalendarRecurrenceTest {
    private fun event(rrule: String, start: String, exceptions: List<LocalDate> = emptyList()) = EventEntity(
        id = 1, accountId = 1, calendarId = 1, serverId = "e", title = "t",
        start = LocalDateTime.parse(start), end = LocalDateTime.parse(start).plusHours(1), rrule = rrule, exceptionDates = exceptions,
    )

    @Test
    fun dayOfWeekMapsEachSetBackToItsEntry() {
        // Each entry maps back from its own day set, and an empty set maps to Day.
        CustomRecurrenceDayOfWeek.entries.forEach { assertEquals(it, CustomRecurrenceDayOfWeek.of(it.raw)) }
        assertEquals(CustomRecurrenceDayOfWeek.Day, CustomRecurrenceDayOfWeek.of(EnumSet.noneOf(EventRecurrence.WeekDay::class.java)))
        // A set that is no group maps to its first day, not to Weekday.
        assertEquals(
            CustomRecurrenceDayOfWeek.Monday,
            CustomRecurrenceDayOfWeek.of(EnumSet.of(EventRecurrence.WeekDay.MO, EventRecurrence.WeekDay.TU)),
        )
    }

    @Test
    fun weeklySeriesSkipsExceptionsAndStopsAtCount() {
        // The series starts on a Monday: Monday, the excluded Wednesday, Monday, Wednesday make
        // COUNT=4, since the exception still uses up a count, so only three dates are listed.
        val e = event("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4", "2025-01-06T09:00", listOf(LocalDate.of(2025, 1, 8)))
        val days = e.occurrences(LocalDate.of(2025, 1, 1), LocalDate.of(2025, 2, 28)).map { it.start.toLocalDate().toString() }
        assertEquals(listOf("2025-01-06", "2025-01-13", "2025-01-15"), days)
    }

    @Test
    fun monthlyLastWeekdayAndCustomRuleRoundTrip() {
        // BYSETPOS=-1 over the weekdays picks each month's last weekday; in the fifth month the
        // 31st is a Saturday, so the series takes the 30th.
        val e = event("FREQ=MONTHLY;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1", "2025-01-31T14:00")
        val days = e.occurrences(LocalDate.of(2025, 1, 1), LocalDate.of(2025, 5, 31)).map { it.start.dayOfMonth }
        assertEquals(listOf(31, 28, 31, 30, 30), days)

        val start = LocalDateTime.of(2025, 3, 18, 10, 0)
        // from(null, start) gives defaults built from the start, and the copy sets every 2 years
        // on the third Tuesday of March, ending after 3.
        val custom = CustomRecurrence.from(null, start).copy(
            frequency = EventRecurrence.Frequency.YEARLY, interval = 2, byPosition = true,
            position = CustomRecurrencePosition.Third, dayOfWeek = CustomRecurrenceDayOfWeek.Tuesday,
            month = CustomRecurrenceMonth.March, end = CustomRecurrenceEnd.After(3),
        )
        val rule = custom.toRule()
        // Parsing the rule's string back gives an equal model, so toRule and from undo each other
        // for this rule.
        assertEquals(custom, CustomRecurrence.from(EventRecurrence().apply { parse(rule.toString()) }, start))
        val years = event(rule.toString(), start.toString()).occurrences(LocalDate.of(2025, 1, 1), LocalDate.of(2035, 1, 1))
            .map { it.start.toLocalDate().toString() }
        // Third Tuesdays of March in three years two apart; the window runs well past the third,
        // so COUNT alone stops the series.
        assertEquals(listOf("2025-03-18", "2027-03-16", "2029-03-20"), years)
    }
}
