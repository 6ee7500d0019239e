package com.ninefolders.hd3.domain.entity

import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import com.rework.foundation.service.calcarddav.job.InviteStatus
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A calendar folder of an account as the local store keeps it. [type] is the folder type
 * ([TYPE_CALENDAR], or [TYPE_SHARED_CALENDAR] for one another user shares with this account);
 * [shareFlags] holds MailboxEntity.FLAG_SHARED while it is shared. [owner] is set on a calendar
 * shared with this account, [shareUsers] on one this account shares.
 */
data class CalendarEntity(
    val id: Long,
    val accountId: Long,
    val serverId: String,
    val name: String,
    val color: Int,
    val type: Int,
    val shareFlags: Int,
    val isEditable: Boolean,
    val isVisible: Boolean,
    val owner: CalendarShareEntity?,
    val shareUsers: List<CalendarShareEntity>,
) {
    companion object {
        const val TYPE_CALENDAR = 8
        const val TYPE_SHARED_CALENDAR = 25
    }
}

/** One user a calendar is shared with (or its owner), with the access given and their answer. */
data class CalendarShareEntity(
    val name: String,
    val emailAddress: String,
    val accessLevel: InviteAccessLevel,
    val status: InviteStatus,
)

/**
 * An event as the local store keeps it. [rrule] is its recurrence rule (RRULE value) or null for a
 * single event; [exceptionDates] are the dates its series skips. [color] null means the
 * calendar's colour. [reminderMinutes] is how long before the start it reminds, null for never.
 */
data class EventEntity(
    val id: Long,
    val accountId: Long,
    val calendarId: Long,
    val serverId: String,
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean = false,
    val location: String = "",
    val description: String = "",
    val rrule: String? = null,
    val exceptionDates: List<LocalDate> = emptyList(),
    val color: Int? = null,
    val reminderMinutes: Int? = null,
) {
    val isRecurring: Boolean get() = rrule != null
}

/** An invitation another user sent this account to one of their calendars. */
data class CalendarInvitationEntity(
    val id: Long,
    val accountId: Long,
    val serverId: String,
    val calendarName: String,
    val owner: CalendarShareEntity,
    val color: Int,
)
