package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import java.time.LocalDateTime

/** How a recurrence ends: never, on a date, or after a number of occurrences. */
sealed class CustomRecurrenceEnd {
    data object NoEndDate : CustomRecurrenceEnd()
    data class OnThisDay(val dateTime: LocalDateTime) : CustomRecurrenceEnd()
    data class After(val occurrence: Int) : CustomRecurrenceEnd()

    companion object {
        /** One default of each kind, in the order the end menu lists them. */
        @Suppress("FunctionName")
        fun Entries(startTime: LocalDateTime): List<CustomRecurrenceEnd> =
            listOf(NoEndDate, OnThisDay(startTime.plusMonths(1)), After(10))
    }
}
