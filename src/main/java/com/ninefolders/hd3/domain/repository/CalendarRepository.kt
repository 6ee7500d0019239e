package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.CalendarInvitationEntity
import com.ninefolders.hd3.domain.entity.EventEntity
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import kotlinx.coroutines.flow.StateFlow
import java.time.LocalDate

/** Which instances of a recurring event a change or a deletion applies to. */
enum class EventChangeScope { Occurrence, Following, Series }

/**
 * The calendars, events and sharing invitations of every account, as the last sync pulled them
 * from the account server. Every change goes to the server first and is then pulled back; a
 * refusal arrives as MessagingException.
 */
interface CalendarRepository {
    val calendars: StateFlow<List<CalendarEntity>>
    val events: StateFlow<List<EventEntity>>
    val invitations: StateFlow<List<CalendarInvitationEntity>>
    /** True while a sync runs. */
    val syncing: StateFlow<Boolean>

    suspend fun sync(accountId: Long)
    suspend fun syncAll()

    /** Shows or hides a calendar's events (kept on this computer only). */
    fun setCalendarVisible(calendarId: Long, visible: Boolean)

    suspend fun createCalendar(accountId: Long, name: String, color: Int): CalendarEntity
    suspend fun updateCalendar(calendarId: Long, name: String, color: Int)
    suspend fun deleteCalendar(calendarId: Long)

    suspend fun shareCalendar(calendarId: Long, emailAddress: String, name: String, accessLevel: InviteAccessLevel)
    suspend fun updateShare(calendarId: Long, emailAddress: String, accessLevel: InviteAccessLevel)
    suspend fun stopSharing(calendarId: Long, emailAddress: String)
    suspend fun respondInvitation(invitationId: Long, accept: Boolean)

    /**
     * Saves [event] (a new one when its id is 0). For a change to one instance of a series,
     * [occurrenceDate] is that instance's date and [scope] says which instances change.
     */
    suspend fun saveEvent(event: EventEntity, occurrenceDate: LocalDate? = null, scope: EventChangeScope = EventChangeScope.Series): EventEntity

    suspend fun deleteEvent(event: EventEntity, occurrenceDate: LocalDate? = null, scope: EventChangeScope = EventChangeScope.Series)
}
