/*
 * Mirrors each account's calendars, events and invitations from the calendar server into three
 * in-memory StateFlows, replacing one account's share of each list at a time in pull. An init
 * collector watches the store's account list: it pulls newly seen accounts and drops removed ones.
 * Server-changing methods go through call, which sends the request and then pulls the whole
 * account again, so the flows show the server's result rather than a local edit. Methods that
 * return an entity then look it up by server id in the refreshed flow. Recurring events are split
 * by cutting the series and writing the edited part as a new event.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.CalendarInvitationEntity
import com.ninefolders.hd3.domain.entity.CalendarShareEntity
import com.ninefolders.hd3.domain.entity.EventEntity
import com.ninefolders.hd3.domain.entity.MailboxEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.manager.AppStateManager
import com.ninefolders.hd3.domain.manager.SyncError
import com.ninefolders.hd3.domain.model.calendar.occurrences
import com.ninefolders.hd3.domain.model.calendar.recurrence
import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import com.ninefolders.hd3.domain.repository.CalendarRepository
import com.ninefolders.hd3.domain.repository.EventChangeScope
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import so.rework.stub.server.CalendarServer
import java.time.LocalDate

/**
 * Keeps what the calendar sync pulls from the account server in memory; which calendars are hidden
 * is kept in [settings]. A new account is synced as soon as the store holds it.
 */
class CalendarRepositoryImpl(
    private val store: LocalStore,
    private val server: CalendarServer,
    private val settings: JsonFile,
    private val appStateManager: AppStateManager? = null,
) : CalendarRepository {
    /**
     * The lists hold every account's rows together; the accountId on each row is what pull and
     * drop filter on.
     */
    private val _calendars = MutableStateFlow<List<CalendarEntity>>(emptyList())
    override val calendars: StateFlow<List<CalendarEntity>> = _calendars.asStateFlow()
    private val _events = MutableStateFlow<List<EventEntity>>(emptyList())
    override val events: StateFlow<List<EventEntity>> = _events.asStateFlow()
    private val _invitations = MutableStateFlow<List<CalendarInvitationEntity>>(emptyList())
    override val invitations: StateFlow<List<CalendarInvitationEntity>> = _invitations.asStateFlow()
    /**
     * True only while sync runs; pulls started by the account collector or by call leave it
     * untouched.
     */
    private val _syncing = MutableStateFlow(false)
    override val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    /**
     * A one-at-a-time slice of the IO dispatcher: the collector's pulls, sync and every call queue
     * behind each other instead of running concurrently.
     */
    private val io = Dispatchers.IO.limitedParallelism(1)
    /**
     * Owns the account collector; nothing in this class cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + io)

    init {
        scope.launch {
            // known holds the account ids from the previous emission. StateFlow delivers its
            // current list first, so the first emission pulls every account already stored.
            var known = emptySet<Long>()
            store.accounts.collect { accounts ->
                val ids = accounts.map { it.id }.toSet()
                (known - ids).forEach { drop(it) }
                // A failing pull is swallowed so one unreachable account doesn't stop the others
                // or end the collector. Because its id still enters known, the collector won't
                // retry it; only a later sync fills it.
                accounts.filter { it.id !in known }.forEach { runCatching { pull(it) } }
                known = ids
            }
        }
    }

    /**
     * Hidden calendars are kept as "accountId:serverId" strings in a JSON array under "hidden"; a
     * missing array reads as an empty set.
     */
    private fun hidden(): Set<String> = settings.read { root ->
        root.optJSONArray("hidden")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty().toSet()
    }

    /**
     * Builds the same string that pull tests against the hidden set and that setCalendarVisible
     * writes.
     */
    private fun CalendarEntity.key() = "$accountId:$serverId"

    private fun account(id: Long): AccountEntity = store.accounts.value.firstOrNull { it.id == id }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No account $id")

    private fun calendar(id: Long): CalendarEntity = _calendars.value.firstOrNull { it.id == id }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No calendar $id")

    /**
     * Runs when an account leaves the store and removes its rows from all three flows.
     */
    private fun drop(accountId: Long) {
        _calendars.update { list -> list.filterNot { it.accountId == accountId } }
        _events.update { list -> list.filterNot { it.accountId == accountId } }
        _invitations.update { list -> list.filterNot { it.accountId == accountId } }
    }

    /** Pulls one account's calendars, events and invitations and replaces what the store held of it. */
    private fun pull(account: AccountEntity) {
        // Everything is fetched from the server before any flow is touched, so a server error
        // leaves the previous data in place.
        val email = account.emailAddress
        val hidden = hidden()
        // A calendar with an owner belongs to someone else: it is typed shared, read-only and
        // flagged shared. An own calendar is flagged shared only when it has share users.
        val calendars = server.calendars(email).map { c ->
            CalendarEntity(
                id = store.localId("calendar", account.id, c.id),
                accountId = account.id,
                serverId = c.id,
                name = c.name,
                color = c.color,
                type = if (c.owner != null) CalendarEntity.TYPE_SHARED_CALENDAR else CalendarEntity.TYPE_CALENDAR,
                shareFlags = if (c.owner != null || c.shares.isNotEmpty()) MailboxEntity.FLAG_SHARED else 0,
                isEditable = c.owner == null,
                isVisible = "${account.id}:${c.id}" !in hidden,
                owner = c.owner?.toEntity(),
                shareUsers = c.shares.map { it.toEntity() },
            )
        }
        // Maps server calendar ids to local ids. An event whose calendar isn't in this pull is
        // left out by returning null from mapNotNull.
        val calendarIds = calendars.associate { it.serverId to it.id }
        val events = server.events(email).mapNotNull { e ->
            EventEntity(
                id = store.localId("event", account.id, e.id), accountId = account.id,
                calendarId = calendarIds[e.calendarId] ?: return@mapNotNull null, serverId = e.id, title = e.title,
                start = e.start, end = e.end, allDay = e.allDay, location = e.location, description = e.description,
                rrule = e.rrule, exceptionDates = e.exceptionDates, color = e.color, reminderMinutes = e.reminderMinutes,
            )
        }
        val invitations = server.invitations(email).map { i ->
            CalendarInvitationEntity(store.localId("invitation", account.id, i.id), account.id, i.id, i.name, i.owner.toEntity(), i.color)
        }
        // Each list keeps other accounts' rows and swaps in this account's, so a pull is a full
        // replacement, not a merge.
        _calendars.update { list -> list.filterNot { it.accountId == account.id } + calendars }
        _events.update { list -> list.filterNot { it.accountId == account.id } + events }
        _invitations.update { list -> list.filterNot { it.accountId == account.id } + invitations }
        LogTimber.i("Synced calendars of %s: %d calendars, %d events", email, calendars.size, events.size)
    }

    private fun CalendarServer.ServerShare.toEntity() = CalendarShareEntity(name, email, access, status)

    /**
     * Looks up the account (NOT_FOUND if absent), runs block with its address, and then pulls the
     * account. If block throws, no pull happens.
     */
    private suspend fun <T> call(accountId: Long, block: (String) -> T): T = withContext(io) {
        val account = account(accountId)
        block(account.emailAddress).also { pull(account) }
    }

    /**
     * Only a MessagingException is reported to appStateManager before being rethrown; other
     * exceptions pass through unreported. The finally block clears _syncing in every case.
     */
    override suspend fun sync(accountId: Long) = withContext(io) {
        val account = account(accountId)
        _syncing.value = true
        try {
            pull(account)
        } catch (e: MessagingException) {
            appStateManager?.reportSyncError(SyncError(accountId, account.emailAddress, NotifySyncError.ServerError, e.message))
            throw e
        } finally {
            _syncing.value = false
        }
    }

    /**
     * Accounts are synced one after another. A MessagingException for one is logged and the loop
     * goes on; any other exception ends the loop.
     */
    override suspend fun syncAll() = store.accounts.value.forEach { account ->
        try {
            sync(account.id)
        } catch (e: MessagingException) {
            LogTimber.w("Calendar sync of %s failed: %s", account.emailAddress, e.message)
        }
    }

    /**
     * An unknown id throws NOT_FOUND before anything is written. The key is removed and added back
     * only when hiding, so the stored set has no duplicates and is written sorted. Only the
     * setting and the in-memory entity change; the server is not called.
     */
    override fun setCalendarVisible(calendarId: Long, visible: Boolean) {
        val calendar = calendar(calendarId)
        settings.write { root ->
            val set = (hidden() - calendar.key()).let { if (visible) it else it + calendar.key() }
            root.put("hidden", JSONArray(set.sorted()))
        }
        _calendars.update { list -> list.map { if (it.id == calendarId) it.copy(isVisible = visible) else it } }
    }

    override suspend fun createCalendar(accountId: Long, name: String, color: Int): CalendarEntity {
        val created = call(accountId) { server.createCalendar(it, name, color) }
        // The lookup works only because call has already pulled the account. If that pull lacks
        // the new calendar, first throws NoSuchElementException.
        return _calendars.value.first { it.accountId == accountId && it.serverId == created.id }
    }

    override suspend fun updateCalendar(calendarId: Long, name: String, color: Int) {
        val c = calendar(calendarId)
        call(c.accountId) { server.updateCalendar(it, c.serverId, name, color) }
    }

    override suspend fun deleteCalendar(calendarId: Long) {
        val c = calendar(calendarId)
        call(c.accountId) { server.deleteCalendar(it, c.serverId) }
    }

    override suspend fun shareCalendar(calendarId: Long, emailAddress: String, name: String, accessLevel: InviteAccessLevel) {
        val c = calendar(calendarId)
        call(c.accountId) { server.share(it, c.serverId, emailAddress, name, accessLevel) }
    }

    override suspend fun updateShare(calendarId: Long, emailAddress: String, accessLevel: InviteAccessLevel) {
        val c = calendar(calendarId)
        call(c.accountId) { server.updateShare(it, c.serverId, emailAddress, accessLevel) }
    }

    override suspend fun stopSharing(calendarId: Long, emailAddress: String) {
        val c = calendar(calendarId)
        call(c.accountId) { server.stopSharing(it, c.serverId, emailAddress) }
    }

    override suspend fun respondInvitation(invitationId: Long, accept: Boolean) {
        // Invitations are looked up in memory only; an unknown id throws NOT_FOUND.
        val invitation = _invitations.value.firstOrNull { it.id == invitationId }
            ?: throw MessagingException(MessagingException.NOT_FOUND, "No invitation $invitationId")
        call(invitation.accountId) { server.respond(it, invitation.serverId, accept) }
        // The owner may be another account here: show its invitee's answer too.
        store.accounts.value.firstOrNull { it.emailAddress.equals(invitation.owner.emailAddress, true) }
            ?.let { owner -> withContext(io) { runCatching { pull(owner) } } }
    }

    /**
     * Turns the local calendar id back into the server's id; calendar() throws NOT_FOUND if that
     * calendar is no longer held.
     */
    private fun EventEntity.toServer() = CalendarServer.ServerEvent(
        serverId, calendar(calendarId).serverId, title, start, end, allDay, location, description,
        rrule, exceptionDates, color, reminderMinutes,
    )

    /** The series rule cut so that it ends before [date]: a COUNT becomes the number of earlier instances. */
    private fun EventEntity.endedBefore(date: LocalDate): EventEntity {
        // Without a recurrence rule the event comes back unchanged.
        val rule = recurrence() ?: return this
        if (rule.count > 0) {
            // COUNT includes instances that were later excluded, so excluded dates before the cut
            // are added back. For example, a daily series from day 1 with an exception on day 2,
            // cut before day 5: if occurrences yields days 1, 3 and 4, COUNT becomes 3 + 1 = 4.
            rule.count = occurrences(start.toLocalDate(), date.minusDays(1)).size + exceptionDates.count { it < date }
        } else {
            // Without a count, the rule instead gets an UNTIL on the day before the cut, replacing
            // any earlier one.
            rule.until = date.minusDays(1)
        }
        return copy(rrule = rule.toString())
    }

    override suspend fun saveEvent(event: EventEntity, occurrenceDate: LocalDate?, scope: EventChangeScope): EventEntity {
        // The stored copy, found by local id; null means the event is new.
        val master = _events.value.firstOrNull { it.id == event.id }
        val stored = call(event.accountId) { email ->
            if (master == null || !master.isRecurring || occurrenceDate == null || scope == EventChangeScope.Series ||
                (scope == EventChangeScope.Following && occurrenceDate <= master.start.toLocalDate())
            ) {
                // A move to another calendar deletes the server event and creates a new one with
                // an empty server id.
                if (master != null && master.calendarId != event.calendarId) {
                    server.deleteEvent(email, master.serverId)
                    server.putEvent(email, event.copy(serverId = "").toServer())
                } else {
                    // Reuses the master's server id; a new event is sent with an empty one.
                    server.putEvent(email, event.copy(serverId = master?.serverId ?: "").toServer())
                }
            } else {
                // Occurrence scope excludes that day from the series, and Following ends the
                // series the day before. For example, editing the day-5 instance of a daily series
                // as Following cuts the master to end on day 4 and writes the edited event, rule
                // included, as a new series.
                val cut = if (scope == EventChangeScope.Occurrence) {
                    master.copy(exceptionDates = master.exceptionDates + occurrenceDate)
                } else {
                    master.endedBefore(occurrenceDate)
                }
                server.putEvent(email, cut.toServer())
                // An edited single occurrence becomes a standalone event, so its rule and
                // exception dates are cleared.
                val single = if (scope == EventChangeScope.Occurrence) event.copy(rrule = null, exceptionDates = emptyList()) else event
                server.putEvent(email, single.copy(serverId = "").toServer())
            }
        }
        // Found by the server id that putEvent returned, in the list that call's pull has just
        // refreshed.
        return _events.value.first { it.accountId == event.accountId && it.serverId == stored.id }
    }

    override suspend fun deleteEvent(event: EventEntity, occurrenceDate: LocalDate?, scope: EventChangeScope) {
        call(event.accountId) { email ->
            when {
                // Same scope test as saveEvent, but applied to the passed event itself. Occurrence
                // adds an exception date, other Following deletes cut the series before the day,
                // and a first-day Following removes the whole event.
                !event.isRecurring || occurrenceDate == null || scope == EventChangeScope.Series ||
                    (scope == EventChangeScope.Following && occurrenceDate <= event.start.toLocalDate()) ->
                    server.deleteEvent(email, event.serverId)
                scope == EventChangeScope.Occurrence ->
                    server.putEvent(email, event.copy(exceptionDates = event.exceptionDates + occurrenceDate).toServer())
                else -> server.putEvent(email, event.endedBefore(occurrenceDate).toServer())
            }
        }
    }
}
