package so.rework.app.ui.screens.mail.list.component

import com.ninefolders.hd3.domain.model.virtual.Conversation
import org.joda.time.DateTime
import org.joda.time.LocalDate

/** A header of the conversation list; rows in a run with the same [id] share one header. */
sealed class Section {
    abstract fun id(): Any
}

/** A month (1..12) or a year (above 12) of [time], the list's older rows. */
data class IntSection(val value: Int, val time: Long) : Section() {
    override fun id(): Any = if (value <= 12) "month-$value-${DateTime(time).year}" else "year-$value"
}

data class StringSection(val value: String) : Section() {
    override fun id(): Any = value
}

data class IdSection(val sectionId: SectionId) : Section() {
    override fun id(): Any = sectionId
}

enum class SectionId { Today, Yesterday, ThisWeek, LatestWeek, ThisMonth, LastMonth, Older, Low, High, Normal }

/**
 * Sections by the newest message's date: today, yesterday, this week, last week, this month, last
 * month, then each earlier month of this year, then each earlier year. Weeks start on Monday.
 */
class TimeBaseSectionItem(private val now: () -> DateTime = { DateTime.now() }) : SectionItem<Conversation> {
    override fun calculateSection(targetValue: Conversation): Section {
        val today = now().toLocalDate()
        val date = LocalDate(targetValue.timestamp)
        val weekStart = today.withDayOfWeek(1)
        val monthStart = today.withDayOfMonth(1)
        return when {
            !date.isBefore(today) -> IdSection(SectionId.Today)
            date == today.minusDays(1) -> IdSection(SectionId.Yesterday)
            !date.isBefore(weekStart) -> IdSection(SectionId.ThisWeek)
            !date.isBefore(weekStart.minusWeeks(1)) -> IdSection(SectionId.LatestWeek)
            !date.isBefore(monthStart) -> IdSection(SectionId.ThisMonth)
            !date.isBefore(monthStart.minusMonths(1)) -> IdSection(SectionId.LastMonth)
            date.year == today.year -> IntSection(date.monthOfYear, targetValue.timestamp)
            else -> IntSection(date.year, targetValue.timestamp)
        }
    }
}
