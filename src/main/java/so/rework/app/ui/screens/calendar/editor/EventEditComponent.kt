package so.rework.app.ui.screens.calendar.editor

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.EventEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.calendar.recurrence
import com.ninefolders.hd3.domain.repository.CalendarRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.details.RecurrenceModifyAction
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.CustomRecurrence
import java.time.Duration
import java.time.LocalDateTime

/**
 * Edits [original] (or a new event starting at [newStart] when null) and saves it to the store and
 * the server. For a recurring event, [action] says which instances change: AllEvents edits the
 * series from its first instance, the others the clicked instance.
 */
class EventEditComponent(
    private val repository: CalendarRepository,
    /** The calendars the event may be saved in. */
    val calendars: List<CalendarEntity>,
    private val accounts: List<AccountEntity>,
    private val original: Event?,
    val action: RecurrenceModifyAction,
    newStart: LocalDateTime,
    defaultCalendarId: Long?,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
) {
    private val source: EventEntity? = original?.entity
    private val seriesStart = action == RecurrenceModifyAction.AllEvents || original?.isRecurring != true
    private val firstStart = original?.let { if (seriesStart) it.entity.start else it.start } ?: newStart
    // An all-day event ends at the next midnight; the editor shows its last day.
    private val firstEnd = original?.let { (if (seriesStart) it.entity.end else it.end).let { e -> if (it.allDay) e.minusDays(1) else e } }
        ?: newStart.plusHours(1)

    val title = MutableStateFlow(source?.title ?: "")
    val location = MutableStateFlow(source?.location ?: "")
    val description = MutableStateFlow(source?.description ?: "")
    val start = MutableStateFlow(firstStart)
    val end = MutableStateFlow(firstEnd)
    val allDay = MutableStateFlow(source?.allDay ?: false)
    val calendarId = MutableStateFlow(source?.calendarId ?: defaultCalendarId ?: calendars.firstOrNull()?.id ?: -1L)
    val reminderMinutes = MutableStateFlow(source?.reminderMinutes)
    private val _eventColor = MutableStateFlow(source?.color)
    val eventColor: StateFlow<Int?> = _eventColor.asStateFlow()
    /** Whether the event repeats, and how; a single instance being changed cannot repeat. */
    val canRepeat: Boolean = action != RecurrenceModifyAction.ThisEvent || original?.isRecurring != true
    val repeats = MutableStateFlow(canRepeat && source?.isRecurring == true)
    val recurrence = MutableStateFlow(CustomRecurrence.from(source?.recurrence(), firstStart))
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val isNew: Boolean get() = original == null

    /** The calendars offered: an existing event stays in its account. */
    fun selectableCalendars(): List<CalendarEntity> = source?.let { e -> calendars.filter { it.accountId == e.accountId } } ?: calendars

    private fun account(): AccountEntity? =
        calendars.firstOrNull { it.id == calendarId.value }?.let { c -> accounts.firstOrNull { it.id == c.accountId } }

    /** A CalDAV calendar keeps an event colour by its CSS name. */
    fun isCalDavEventColor(): Boolean = account()?.isImap == true

    fun isGoogleEventColor(): Boolean = account()?.isGmailProtocolType == true

    fun selectEventColor(color: Int) {
        _eventColor.value = color
    }

    /** Moves the start and keeps the length. */
    fun onStartChange(value: LocalDateTime) {
        val length = Duration.between(start.value, end.value)
        start.value = value
        end.value = value.plus(length)
    }

    /** Moves the end; an end before the start is refused. */
    fun onEndChange(value: LocalDateTime) {
        if (value >= start.value) end.value = value
    }

    fun canSave(): Boolean = title.value.isNotBlank() && end.value >= start.value && calendars.any { it.id == calendarId.value }

    fun save() {
        val calendar = calendars.firstOrNull { it.id == calendarId.value } ?: return
        if (!canSave() || _saving.value) return
        val allDay = allDay.value
        val event = EventEntity(
            id = source?.id ?: 0L,
            accountId = calendar.accountId,
            calendarId = calendar.id,
            serverId = source?.serverId ?: "",
            title = title.value.trim(),
            start = if (allDay) start.value.toLocalDate().atStartOfDay() else start.value,
            end = if (allDay) end.value.toLocalDate().plusDays(1).atStartOfDay() else end.value,
            allDay = allDay,
            location = location.value.trim(),
            description = description.value.trim(),
            rrule = if (canRepeat && repeats.value) recurrence.value.toRule().toString() else null,
            exceptionDates = if (seriesStart && repeats.value) source?.exceptionDates.orEmpty() else emptyList(),
            color = eventColor.value,
            reminderMinutes = reminderMinutes.value,
        )
        _saving.value = true
        _error.value = null
        scope.launch {
            try {
                repository.saveEvent(event, original?.occurrenceDate?.takeIf { original.isRecurring }, action.scope)
                onSaved()
            } catch (e: MessagingException) {
                _error.value = e.message ?: "The event could not be saved"
            } finally {
                _saving.value = false
            }
        }
    }
}
