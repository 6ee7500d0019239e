package so.rework.app.ui.screens.calendar.views

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.value.Value
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.details.EventDetailsComponent
import so.rework.app.ui.screens.calendar.details.RecurrenceModifyAction
import so.rework.app.ui.screens.calendar.editor.EventEditComponent
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

/** What the month, week and day views draw and what a click in them does. */
interface CalendarViewComponent {
    val viewType: StateFlow<CalendarScreenType>
    val focusDate: StateFlow<LocalDate>
    val startDayOfWeek: StateFlow<DayOfWeek>
    /** The instances of the shown calendars' events in the visible period (or the search results). */
    val events: StateFlow<List<Event>>
    val selectedEvent: StateFlow<Event?>
    /** The details of the last clicked event. */
    val eventDetails: StateFlow<EventDetailsComponent?>
    val eventEditor: Value<ChildSlot<*, EventEditComponent>>

    /** Selects an event and prepares its details. */
    fun onEventClick(event: Event)
    /** The choices a double-click on [event] offers: which instances to edit, none for a single event. */
    fun recurrenceModifyActions(event: Event): List<RecurrenceModifyAction>
    fun showEventEditor(event: Event, action: RecurrenceModifyAction)
    fun showNewEvent(start: LocalDateTime)
    fun dismissEventEditor()
    /** Shows [date] in the day view. */
    fun onDateClick(date: LocalDate)
}
