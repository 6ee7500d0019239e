/*
 * Holds the calendar pane's state as StateFlows and derives from them the events to show and the
 * reminders that are due. It does this by combining the repository's events and calendars with the
 * view type, focus date, week start and search state. Toolbar actions, drawer date picks and view
 * callbacks only write into these flows, and every view recomputes through the same combine.
 * Editing runs through a Decompose slot that builds an EventEditComponent on each activation.
 * Deleting and syncing are launched on a main-thread scope tied to the component's lifecycle.
 */
package so.rework.app.ui.screens.calendar

import so.rework.app.ui.screens.base.AppPaneComponent
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.EventEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import com.ninefolders.hd3.domain.model.calendar.occurrences
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.CalendarRepository
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.EventId
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.model.toolbar.CalendarToolbarId
import so.rework.app.ui.model.toolbar.CalendarToolbarViewData
import so.rework.app.ui.screens.calendar.details.EventDetailsComponent
import so.rework.app.ui.screens.calendar.details.RecurrenceModifyAction
import so.rework.app.ui.screens.calendar.drawer.DefaultNavigationCalendarDrawerComponent
import so.rework.app.ui.screens.calendar.drawer.NavigationCalendarDrawerComponent
import so.rework.app.ui.screens.calendar.editor.EventEditComponent
import so.rework.app.ui.screens.calendar.extensions.getAlignedEndDayOfWeek
import so.rework.app.ui.screens.calendar.extensions.getAlignedStartDayOfWeek
import so.rework.app.ui.screens.calendar.toolbar.CalendarToolbarComponent
import so.rework.app.ui.screens.calendar.toolbar.DefaultCalendarToolbarComponent
import so.rework.app.ui.screens.calendar.views.CalendarViewComponent
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

/**
 * Besides the callbacks inherited from CalendarViewComponent, this exposes the state and actions
 * used by the pane's toolbar, drawer and dialogs.
 */
interface CalendarPaneComponent : AppPaneComponent, CalendarViewComponent {
    override val currentAccount: StateFlow<Account?>
    /**
     * This holds the search query and whether a search is active; the events list switches to
     * matching on words while it is active.
     */
    val searchState: StateFlow<SearchState.CalendarSearchState>
    val toolbar: CalendarToolbarComponent
    val drawer: NavigationCalendarDrawerComponent
    /** Reminders that are due and not dismissed. */
    val reminders: StateFlow<List<Event>>
    /**
     * This is true while the reminders dialog is open; the list itself stays in reminders.
     */
    val showReminders: StateFlow<Boolean>
    /** A recurring event the toolbar's Delete asks about: which instances to delete. */
    val pendingDelete: StateFlow<Event?>
    /** The last refusal of the server, until dismissed. */
    val error: StateFlow<String?>

    /**
     * This moves the focus date without changing the view type.
     */
    fun onChangeDate(date: LocalDate)
    fun onChangeMonth(month: YearMonth)
    fun onChangeViewType(type: CalendarScreenType)
    /**
     * This only stores the query; nothing is filtered until onSearch turns the search on.
     */
    fun onSearchQueryChange(query: String)
    fun onSearch()
    fun onClearSearch()
    fun deleteEvent(event: Event, action: RecurrenceModifyAction)
    /**
     * This closes the recurrence choice without deleting anything.
     */
    fun dismissDelete()
    fun dismissReminders()
    fun dismissReminder(event: Event)
    fun dismissError()
    /** Shows an event (e.g. from a notification): its day and its details. */
    fun showEvent(eventId: EventId)
}

/**
 * The calendar pane: toolbar, drawer and the month, week or day of the shown calendars' events,
 * over the calendar repository. [firstEventId], when given, is shown once it has been synced.
 */
class DefaultCalendarPaneComponent(
    componentContext: ComponentContext,
    firstEventId: EventId?,
    private val repository: CalendarRepository = ServiceLocator.calendarRepository,
    private val accountRepository: AccountRepository = ServiceLocator.accountRepository,
) : CalendarPaneComponent, ComponentContext by componentContext {
    /**
     * Main.immediate keeps every state write on the UI thread. Essenty's coroutineScope is
     * cancelled when the component's lifecycle is destroyed, which stops the tick loop and any
     * pending showEvent.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)

    private val _viewType = MutableStateFlow(CalendarScreenType.MONTH)
    /** The view shown before a search, restored when it is cleared. */
    private var viewBeforeSearch = CalendarScreenType.MONTH
    override val viewType: StateFlow<CalendarScreenType> = _viewType.asStateFlow()
    /**
     * This starts at today's date as of construction.
     */
    private val _focusDate = MutableStateFlow(LocalDate.now())
    override val focusDate: StateFlow<LocalDate> = _focusDate.asStateFlow()
    /**
     * This is fixed to Sunday, and nothing in this class changes it.
     */
    override val startDayOfWeek: StateFlow<DayOfWeek> = MutableStateFlow(DayOfWeek.SUNDAY)
    private val _searchState = MutableStateFlow(SearchState.CalendarSearchState())
    override val searchState: StateFlow<SearchState.CalendarSearchState> = _searchState.asStateFlow()
    /**
     * The selected event decides whether the toolbar's Delete is enabled and which event that
     * action deletes.
     */
    private val _selectedEvent = MutableStateFlow<Event?>(null)
    override val selectedEvent: StateFlow<Event?> = _selectedEvent.asStateFlow()
    /**
     * A new details component replaces the old one on every event click.
     */
    private val _eventDetails = MutableStateFlow<EventDetailsComponent?>(null)
    override val eventDetails: StateFlow<EventDetailsComponent?> = _eventDetails.asStateFlow()
    /**
     * This is set only for recurring events on the toolbar's Delete. A delete or dismissDelete
     * clears it.
     */
    private val _pendingDelete = MutableStateFlow<Event?>(null)
    override val pendingDelete: StateFlow<Event?> = _pendingDelete.asStateFlow()
    private val _showReminders = MutableStateFlow(false)
    override val showReminders: StateFlow<Boolean> = _showReminders.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    override val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * Keys are the event id plus the occurrence start, so dismissing one occurrence of a recurring
     * event leaves the others due.
     */
    private val dismissedReminders = MutableStateFlow<Set<Pair<Long, LocalDateTime>>>(emptySet())

    /**
     * Only the first account in the repository's list counts, and the value is null when there is
     * none. The initial value is read from accounts.value, so the flow is correct before it first
     * emits.
     */
    override val currentAccount: StateFlow<Account?> = accountRepository.accounts
        .map { it.firstOrNull()?.toUiMapper() }
        .stateIn(scope, SharingStarted.Eagerly, accountRepository.accounts.value.firstOrNull()?.toUiMapper())

    /** The days the current view shows. */
    private fun period(type: CalendarScreenType, date: LocalDate, startDay: DayOfWeek): ClosedRange<LocalDate> = when (type) {
        // Month view takes 42 days, it..it+41 inclusive, or six full rows. They start from the
        // aligned week start of the 1st, so the grid includes days of the neighbouring months.
        CalendarScreenType.MONTH -> getAlignedStartDayOfWeek(date.withDayOfMonth(1), startDay).let { it..it.plusDays(41) }
        CalendarScreenType.WEEK -> getAlignedStartDayOfWeek(date, startDay)..getAlignedEndDayOfWeek(date, startDay)
        // Search uses only the focus date here, but the search branch of events ignores the range
        // anyway.
        CalendarScreenType.DAY, CalendarScreenType.SEARCH -> date..date
    }

    /**
     * An event's own color wins over its calendar's color. An occurrence is editable when its
     * calendar is editable or the owner's access level is VIEW_AND_RESPOND.
     */
    private fun toEvent(entity: EventEntity, start: LocalDateTime, end: LocalDateTime, calendar: CalendarEntity) =
        Event(entity, start, end, entity.color ?: calendar.color, calendar.name, calendar.isEditable || calendar.owner?.accessLevel == InviteAccessLevel.VIEW_AND_RESPOND)

    /**
     * The events and the calendars are paired first, so the outer combine gets five sources, which
     * the typed combine overloads allow. A change in any source recomputes the whole list.
     */
    override val events: StateFlow<List<Event>> = combine(
        combine(repository.events, repository.calendars) { events, calendars -> events to calendars },
        _viewType, _focusDate, startDayOfWeek, _searchState,
    ) { (events, calendars), type, date, startDay, search ->
        val shown = calendars.filter { it.isVisible }.associateBy { it.id }
        // In search mode the raw events are matched and not their occurrences, so a recurring
        // event appears once, at its own start, whatever date has focus.
        if (search.activate) {
            // The query is lowercased and split on single spaces, and blank pieces are dropped.
            // Each word must appear somewhere in the title, location or description. For example,
            // "team lunch" matches title "Lunch" with location "Team room". A query of only spaces
            // leaves no words, and all() on no words is true, so every event in a shown calendar
            // matches.
            val words = search.query.lowercase().split(' ').filter { it.isNotBlank() }
            events.filter { e ->
                val text = "${e.title} ${e.location} ${e.description}".lowercase()
                // Hidden calendars are filtered out before shown.getValue runs, so getValue always
                // finds the calendar.
                e.calendarId in shown && words.all { it in text }
            }.sortedBy { it.start }.map { toEvent(it, it.start, it.end, shown.getValue(it.calendarId)) }
        } else {
            // Outside search, each event is expanded into its occurrences within the shown days.
            val range = period(type, date, startDay)
            // Sorting on !allDay puts all-day events first, because false sorts before true; start
            // time breaks ties.
            events.filter { it.calendarId in shown }.flatMap { e ->
                e.occurrences(range.start, range.endInclusive).map { toEvent(e, it.start, it.end, shown.getValue(e.calendarId)) }
            }.sortedWith(compareBy({ !it.allDay }, { it.start }))
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * This cold flow emits the current time and then waits 60 s. It makes the reminders recompute
     * every minute even when no data changes.
     */
    private val minuteTicks = flow { while (true) { emit(LocalDateTime.now()); delay(60_000) } }

    /**
     * An occurrence is due from its start minus reminderMinutes until its end, unless it was
     * dismissed. For example, with 15 minutes and an occurrence from 10:00 to 11:00, it is listed
     * from 9:45 until just before 11:00. Occurrences are searched from yesterday through two days
     * ahead.
     */
    override val reminders: StateFlow<List<Event>> = combine(repository.events, repository.calendars, dismissedReminders, minuteTicks) { events, calendars, dismissed, now ->
        val shown = calendars.filter { it.isVisible }.associateBy { it.id }
        // The filter here guarantees reminderMinutes is non-null, which the !! below relies on.
        events.filter { it.reminderMinutes != null && it.calendarId in shown }.flatMap { e ->
            e.occurrences(now.toLocalDate().minusDays(1), now.toLocalDate().plusDays(2))
                .filter { o -> o.start.minusMinutes(e.reminderMinutes!!.toLong()) <= now && now < o.end && (e.id to o.start) !in dismissed }
                .map { toEvent(e, it.start, it.end, shown.getValue(e.calendarId)) }
        }.sortedBy { it.start }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Delete is enabled only for an editable selected event. The badge count follows the size of
     * the due reminders.
     */
    override val toolbar: CalendarToolbarComponent = DefaultCalendarToolbarComponent(
        viewData = _selectedEvent.map { CalendarToolbarViewData.create(canDelete = it?.isEditable == true) }
            .stateIn(scope, SharingStarted.Eagerly, CalendarToolbarViewData.create(false)),
        calendarViewType = _viewType,
        isSyncing = repository.syncing,
        alertBadgeCount = reminders.map { it.size }.stateIn(scope, SharingStarted.Eagerly, 0),
        startDayOfWeek = startDayOfWeek,
        onAction = ::onToolbarAction,
    )

    /**
     * The drawer gets its own child context named "drawer", and its date picks go through
     * onChangeDate.
     */
    override val drawer: NavigationCalendarDrawerComponent = DefaultNavigationCalendarDrawerComponent(
        componentContext = childContext("drawer"),
        repository = repository,
        accountRepository = accountRepository,
        onDateSelected = ::onChangeDate,
    )

    /**
     * A null event means the editor creates a new event. The start is the new event's start, or
     * the edited occurrence's start.
     */
    private data class EditorConfig(val event: Event?, val action: RecurrenceModifyAction, val start: LocalDateTime)

    private val editorNavigation = SlotNavigation<EditorConfig>()
    /**
     * With serializer null, the slot configuration is not saved, so an open editor is not restored
     * after state restoration. handleBackButton lets Back dismiss it.
     */
    override val eventEditor: Value<ChildSlot<*, EventEditComponent>> = childSlot(
        source = editorNavigation,
        serializer = null,
        key = "eventEditor",
        handleBackButton = true,
    ) { config, _ ->
        val writable = repository.calendars.value.filter { it.isEditable && it.isVisible }
        EventEditComponent(
            repository = repository,
            calendars = writable.ifEmpty { repository.calendars.value.filter { it.isEditable } },
            accounts = accountRepository.accounts.value,
            original = config.event,
            action = config.action,
            newStart = config.start,
            defaultCalendarId = null,
            scope = scope,
            onSaved = ::dismissEventEditor,
        )
    }

    /**
     * This block must follow the declarations of scope and events. Properties initialize in
     * declaration order, and showEvent uses both.
     */
    init {
        firstEventId?.let(::showEvent)
    }

    private fun onToolbarAction(id: CalendarToolbarId) {
        when (id) {
            CalendarToolbarId.Today -> _focusDate.value = LocalDate.now()
            // The new event starts at the next full hour on the focus date, capped at 23:00. At
            // 14:35 it starts at 15:00; at 22:10 or 23:40 it starts at 23:00.
            CalendarToolbarId.New -> showNewEvent(_focusDate.value.atTime(LocalDateTime.now().hour.coerceAtMost(22) + 1, 0))
            // A recurring event asks through pendingDelete which instances to delete. Any other
            // event is deleted at once with AllEvents.
            CalendarToolbarId.Delete -> _selectedEvent.value?.let { event ->
                if (event.isRecurring) _pendingDelete.value = event else deleteEvent(event, RecurrenceModifyAction.AllEvents)
            }
            CalendarToolbarId.PreviousAction -> move(-1)
            CalendarToolbarId.NextAction -> move(1)
            CalendarToolbarId.RemindersAction -> _showReminders.value = true
            // The sync is launched without waiting for it; the syncing flow drives the toolbar's
            // indicator.
            CalendarToolbarId.SyncAction -> scope.launch { repository.syncAll() }
            else -> Unit
        }
    }

    /**
     * One step is a month, a week or a day, according to the view; search steps by days.
     */
    private fun move(step: Long) {
        _focusDate.value = when (_viewType.value) {
            CalendarScreenType.MONTH -> _focusDate.value.plusMonths(step)
            CalendarScreenType.WEEK -> _focusDate.value.plusWeeks(step)
            CalendarScreenType.DAY, CalendarScreenType.SEARCH -> _focusDate.value.plusDays(step)
        }
    }

    override fun onChangeDate(date: LocalDate) {
        _focusDate.value = date
    }

    override fun onChangeMonth(month: YearMonth) {
        // The focus moves to the first day of the chosen month.
        _focusDate.value = month.atDay(1)
    }

    override fun onChangeViewType(type: CalendarScreenType) {
        // Changing the view turns search off but keeps the query text.
        _searchState.value = _searchState.value.copy(activate = false)
        _viewType.value = type
    }

    /**
     * Clicking a date focuses it and opens it in day view, which also ends a search.
     */
    override fun onDateClick(date: LocalDate) {
        _focusDate.value = date
        onChangeViewType(CalendarScreenType.DAY)
    }

    override fun onSearchQueryChange(query: String) {
        _searchState.value = _searchState.value.copy(query = query)
    }

    override fun onSearch() {
        // A blank query clears the search instead of running it.
        if (_searchState.value.query.isBlank()) return onClearSearch()
        // The previous view is recorded only on entering search. A second search while in SEARCH
        // therefore keeps the original view, say WEEK, for onClearSearch to restore.
        if (!_searchState.value.activate) viewBeforeSearch = _viewType.value
        _searchState.value = _searchState.value.copy(activate = true)
        _viewType.value = CalendarScreenType.SEARCH
    }

    override fun onClearSearch() {
        // This resets both the query and the active flag. The view is restored only if it is still
        // SEARCH, so a view chosen since then is kept.
        _searchState.value = SearchState.CalendarSearchState()
        if (_viewType.value == CalendarScreenType.SEARCH) _viewType.value = viewBeforeSearch
    }

    override fun onEventClick(event: Event) {
        _selectedEvent.value = event
        // The edit and delete callbacks capture this clicked occurrence.
        _eventDetails.value = EventDetailsComponent(
            event = event,
            onEdit = { showEventEditor(event, it) },
            onDelete = { deleteEvent(event, it) },
        )
    }

    /**
     * Only recurring, editable events get scope choices. DeleteChoiceDialog draws one button for
     * each of them.
     */
    override fun recurrenceModifyActions(event: Event): List<RecurrenceModifyAction> =
        if (event.isRecurring && event.isEditable) RecurrenceModifyAction.entries else emptyList()

    override fun showEventEditor(event: Event, action: RecurrenceModifyAction) {
        // Events that are not editable are ignored, and no editor opens.
        if (event.isEditable) editorNavigation.activate(EditorConfig(event, action, event.start))
    }

    override fun showNewEvent(start: LocalDateTime) = editorNavigation.activate(EditorConfig(null, RecurrenceModifyAction.AllEvents, start))

    override fun dismissEventEditor() = editorNavigation.dismiss()

    override fun deleteEvent(event: Event, action: RecurrenceModifyAction) {
        // This is cleared before the delete is launched, so the choice dialog closes at once.
        _pendingDelete.value = null
        scope.launch {
            try {
                // An occurrence date is passed only for recurring events. The selection is cleared
                // only after a successful delete, and only if it is still the same event.
                repository.deleteEvent(event.entity, event.occurrenceDate.takeIf { event.isRecurring }, action.scope)
                if (_selectedEvent.value?.id == event.id) _selectedEvent.value = null
            } catch (e: MessagingException) {
                _error.value = e.message ?: "The event could not be deleted"
            }
        }
    }

    override fun dismissDelete() {
        _pendingDelete.value = null
    }

    override fun dismissReminders() {
        _showReminders.value = false
    }

    override fun dismissReminder(event: Event) {
        // This is a set, so dismissing the same occurrence twice changes nothing.
        dismissedReminders.value += event.id to event.start
    }

    override fun dismissError() {
        _error.value = null
    }

    /**
     * This waits until the repository lists the event, and it stays suspended until then or until
     * the scope is cancelled. It then clears any search, shows the event's start day in day view
     * and opens its details.
     */
    override fun showEvent(eventId: EventId) {
        scope.launch {
            val entity = repository.events.first { list -> list.any { it.accountId == eventId.accountId && it.id == eventId.eventId } }
                .first { it.accountId == eventId.accountId && it.id == eventId.eventId }
            onClearSearch()
            _focusDate.value = entity.start.toLocalDate()
            _viewType.value = CalendarScreenType.DAY
            // Details open only if the event is already in events.value at this point; otherwise
            // only the day is shown.
            events.value.firstOrNull { it.id == entity.id }?.let(::onEventClick)
        }
    }
}
