package so.rework.app.ui.screens.calendar.extensions

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** The last [startDayOfWeek] on or before [referenceDate]: the first day of its week. */
fun getAlignedStartDayOfWeek(referenceDate: LocalDate, startDayOfWeek: DayOfWeek): LocalDate =
    referenceDate.with(TemporalAdjusters.previousOrSame(startDayOfWeek))

/** The last day of the week of [referenceDate] that starts on [startDayOfWeek]. */
fun getAlignedEndDayOfWeek(referenceDate: LocalDate, startDayOfWeek: DayOfWeek): LocalDate =
    getAlignedStartDayOfWeek(referenceDate, startDayOfWeek).plusDays(6)
