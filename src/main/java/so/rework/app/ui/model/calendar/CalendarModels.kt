package so.rework.app.ui.model.calendar

import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.EventEntity
import java.time.LocalDate
import java.time.LocalDateTime

/** One account of the calendar drawer with its calendars; [isExpanded] shows them. */
data class AccountCalendarFolder(
    val accountEmailAddress: String,
    val accountKey: Long?,
    val accountName: String,
    val accountColor: Int,
    val isExpanded: Boolean,
    val syncAutomatically: Boolean,
    val canCreateCalendar: Boolean,
    val calendarFolders: List<CalendarFolderWithLabel>,
)

/** One calendar of the drawer; [isChecked] shows its events. */
data class CalendarFolderWithLabel(
    val id: Long,
    val name: String?,
    val color: Int,
    val isChecked: Boolean,
    val isEditable: Boolean,
    val type: Int,
    val calendarEntity: CalendarEntity,
)

/**
 * One instance of an event as the calendar views draw it: [start] and [end] are this instance's
 * times; [entity] is the stored event (the whole series for a recurring one).
 */
data class Event(
    val entity: EventEntity,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val color: Int,
    val calendarName: String,
    val isEditable: Boolean,
) {
    val id: Long get() = entity.id
    val title: String get() = entity.title
    val allDay: Boolean get() = entity.allDay
    val isRecurring: Boolean get() = entity.isRecurring
    val occurrenceDate: LocalDate get() = start.toLocalDate()

    /** True when this instance covers part of [date]. */
    fun isOn(date: LocalDate): Boolean =
        start.toLocalDate() <= date && (end > date.atStartOfDay() || start.toLocalDate() == date)
}
