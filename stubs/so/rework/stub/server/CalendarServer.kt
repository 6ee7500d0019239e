/*
 * Stand-in for the calendar side of the remote account server (CalDAV / ActiveSync calendars,
 * calendar sharing and its invitations). It runs in-process, reads each account's calendar.json
 * from the account data folder and keeps the changes the program sends in memory for the run.
 *
 * <email>/calendar.json:
 *   {"calendars": [{"id", "name", "color": "#RRGGBB",
 *                   "owner"?: {"email", "name", "access": "VIEW" | "VIEW_AND_RESPOND"},   (shared with this account)
 *                   "shares"?: [{"email", "name", "access", "status": "ACCEPTED" | "DECLINED" | "NOT_RESPONDING"}]}],
 *    "events": [{"id", "calendar", "title", "start": "2025-01-06T09:00", "end", "allDay"?, "location"?,
 *                "description"?, "rrule"?, "exdates"?: ["2025-01-13"], "color"?: "#RRGGBB", "reminder"?: minutes}],
 *    "invitations": [{"id", "calendar", "name", "color", "owner": {"email", "name", "access"}}]}
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import com.rework.foundation.service.calcarddav.job.InviteStatus
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Keeps one Box of calendars, events and pending invitations per lower-cased address, loaded from
 * that account's calendar.json on first use, and refuses any address the isAccount check rejects.
 * Each public call passes through the synchronized request, which logs it and resolves the
 * caller's box, so calls on one instance run one at a time. Sharing and responding also reach into
 * a second account's box within that call: share adds an invitation for a known invitee, and
 * respond writes the answer into a known owner's share list. New calendars, invitations and events
 * take their ids from one shared counter.
 */
class CalendarServer(private val dataDir: File?, private val isAccount: (String) -> Boolean) {
    data class ServerShare(val email: String, val name: String, val access: InviteAccessLevel, val status: InviteStatus)
    data class ServerCalendar(
        val id: String,
        val name: String,
        val color: Int,
        val owner: ServerShare? = null,
        val shares: List<ServerShare> = emptyList(),
    )
    data class ServerEvent(
        val id: String,
        val calendarId: String,
        val title: String,
        val start: LocalDateTime,
        val end: LocalDateTime,
        val allDay: Boolean,
        val location: String,
        val description: String,
        val rrule: String?,
        val exceptionDates: List<LocalDate>,
        val color: Int?,
        val reminderMinutes: Int?,
    )
    data class ServerInvitation(val id: String, val calendarId: String, val name: String, val color: Int, val owner: ServerShare)

    private class Box(
        val calendars: MutableList<ServerCalendar>,
        val events: MutableMap<String, ServerEvent>,
        val invitations: MutableList<ServerInvitation>,
    )

    private val boxes = HashMap<String, Box>()
    private var nextId = 1
    /** Every request, in order, as "<operation> <email>". */
    val requests = mutableListOf<String>()

    private fun box(email: String): Box {
        val key = email.lowercase()
        if (!isAccount(key)) throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "Unknown account $email", email)
        return boxes.getOrPut(key) { load(File(dataDir ?: File("."), "$key/calendar.json")) }
    }

    private fun load(file: File): Box {
        val root = if (dataDir != null && file.isFile) JSONObject(file.readText()) else JSONObject()
        fun array(name: String) = root.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        return Box(
            array("calendars").map { c ->
                ServerCalendar(
                    c.getString("id"), c.getString("name"), color(c.optString("color")),
                    c.optJSONObject("owner")?.let { share(it, InviteStatus.ACCEPTED) },
                    c.optJSONArray("shares")?.let { a -> (0 until a.length()).map { share(a.getJSONObject(it), null) } }.orEmpty(),
                )
            }.toMutableList(),
            array("events").associate { e ->
                e.getString("id") to ServerEvent(
                    e.getString("id"), e.getString("calendar"), e.getString("title"),
                    LocalDateTime.parse(e.getString("start")), LocalDateTime.parse(e.getString("end")),
                    e.optBoolean("allDay"), e.optString("location"), e.optString("description"),
                    e.optString("rrule").ifEmpty { null },
                    e.optJSONArray("exdates")?.let { a -> (0 until a.length()).map { LocalDate.parse(a.getString(it)) } }.orEmpty(),
                    e.optString("color").ifEmpty { null }?.let(::color),
                    if (e.has("reminder")) e.getInt("reminder") else null,
                )
            }.toMutableMap(),
            array("invitations").map { i ->
                ServerInvitation(i.getString("id"), i.getString("calendar"), i.getString("name"), color(i.optString("color")), share(i.getJSONObject("owner"), InviteStatus.NOT_RESPONDING))
            }.toMutableList(),
        )
    }

    private fun share(o: JSONObject, status: InviteStatus?) = ServerShare(
        o.getString("email"), o.optString("name"),
        InviteAccessLevel.valueOf(o.optString("access", "VIEW")),
        status ?: InviteStatus.valueOf(o.optString("status", "NOT_RESPONDING")),
    )

    private fun color(hex: String) = (0xFF000000 or hex.ifEmpty { "#4285F4" }.removePrefix("#").toLong(16)).toInt()

    private fun calendar(box: Box, id: String) = box.calendars.firstOrNull { it.id == id }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No calendar $id", id)

    /** Refuses to change a calendar another user shares with only view access. */
    private fun writable(box: Box, id: String) = calendar(box, id).also {
        if (it.owner != null && it.owner.access == InviteAccessLevel.VIEW) {
            throw MessagingException(MessagingException.UNAUTHORIZED, "Calendar ${it.name} is read only", id)
        }
    }

    private fun requireName(name: String) {
        if (name.isBlank()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "A calendar needs a name")
    }

    @Synchronized
    private fun <T> request(op: String, email: String, block: (Box) -> T): T {
        requests += "$op ${email.lowercase()}"
        return block(box(email))
    }

    fun calendars(email: String): List<ServerCalendar> = request("calendars", email) { it.calendars.toList() }

    fun events(email: String): List<ServerEvent> = request("events", email) { it.events.values.toList() }

    fun invitations(email: String): List<ServerInvitation> = request("invitations", email) { it.invitations.toList() }

    fun createCalendar(email: String, name: String, color: Int): ServerCalendar = request("createCalendar", email) { box ->
        requireName(name)
        ServerCalendar("cal-n${nextId++}", name.trim(), color).also { box.calendars += it }
    }

    fun updateCalendar(email: String, id: String, name: String, color: Int) = request("updateCalendar", email) { box ->
        requireName(name)
        val c = calendar(box, id)
        box.calendars[box.calendars.indexOf(c)] = c.copy(name = name.trim(), color = color)
    }

    /** Removes an own calendar with its events, or leaves one shared with this account. */
    fun deleteCalendar(email: String, id: String) = request("deleteCalendar", email) { box ->
        box.calendars.remove(calendar(box, id))
        box.events.values.removeAll { it.calendarId == id }
    }

    /** Shares an own calendar; an invitee this server holds receives an invitation. */
    fun share(email: String, id: String, inviteeEmail: String, inviteeName: String, access: InviteAccessLevel) = request("share", email) { box ->
        val c = calendar(box, id)
        if (c.owner != null || inviteeEmail.equals(email, true)) {
            throw MessagingException(MessagingException.UNAUTHORIZED, "Calendar ${c.name} cannot be shared with $inviteeEmail", id)
        }
        val others = c.shares.filterNot { it.email.equals(inviteeEmail, true) }
        box.calendars[box.calendars.indexOf(c)] = c.copy(shares = others + ServerShare(inviteeEmail, inviteeName, access, InviteStatus.NOT_RESPONDING))
        if (isAccount(inviteeEmail.lowercase())) {
            box(inviteeEmail).invitations += ServerInvitation("inv-n${nextId++}", c.id, c.name, c.color, ServerShare(email.lowercase(), inviteeNameOf(email), access, InviteStatus.NOT_RESPONDING))
        }
    }

    private fun inviteeNameOf(email: String) = email.substringBefore('@')

    fun updateShare(email: String, id: String, inviteeEmail: String, access: InviteAccessLevel) = request("updateShare", email) { box ->
        val c = calendar(box, id)
        val user = c.shares.firstOrNull { it.email.equals(inviteeEmail, true) }
            ?: throw MessagingException(MessagingException.NOT_FOUND, "$inviteeEmail is not invited", inviteeEmail)
        box.calendars[box.calendars.indexOf(c)] = c.copy(shares = c.shares.map { if (it == user) it.copy(access = access) else it })
    }

    fun stopSharing(email: String, id: String, inviteeEmail: String) = request("stopSharing", email) { box ->
        val c = calendar(box, id)
        if (c.shares.none { it.email.equals(inviteeEmail, true) }) {
            throw MessagingException(MessagingException.NOT_FOUND, "$inviteeEmail is not invited", inviteeEmail)
        }
        box.calendars[box.calendars.indexOf(c)] = c.copy(shares = c.shares.filterNot { it.email.equals(inviteeEmail, true) })
    }

    /** Accepts (the calendar joins this account's calendars) or declines an invitation; the owner sees the answer. */
    fun respond(email: String, invitationId: String, accept: Boolean) = request("respond", email) { box ->
        val invitation = box.invitations.firstOrNull { it.id == invitationId }
            ?: throw MessagingException(MessagingException.NOT_FOUND, "No invitation $invitationId", invitationId)
        box.invitations.remove(invitation)
        if (accept) box.calendars += ServerCalendar("shared-${invitation.id}", invitation.name, invitation.color, invitation.owner)
        val ownerEmail = invitation.owner.email.lowercase()
        if (isAccount(ownerEmail)) {
            val ownerBox = box(ownerEmail)
            ownerBox.calendars.replaceAll { c ->
                if (c.id != invitation.calendarId) c else c.copy(shares = c.shares.map {
                    if (it.email.equals(email, true)) it.copy(status = if (accept) InviteStatus.ACCEPTED else InviteStatus.DECLINED) else it
                })
            }
        }
    }

    /** Stores a new event (blank id) or replaces one; returns it as stored. */
    fun putEvent(email: String, event: ServerEvent): ServerEvent = request("putEvent", email) { box ->
        writable(box, event.calendarId)
        if (event.title.isBlank() || event.end < event.start) {
            throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Bad event ${event.title}")
        }
        val stored = if (event.id.isEmpty()) event.copy(id = "ev-n${nextId++}") else event.also {
            val old = box.events[it.id] ?: throw MessagingException(MessagingException.NOT_FOUND, "No event ${it.id}", it.id)
            writable(box, old.calendarId)
        }
        box.events[stored.id] = stored
        stored
    }

    fun deleteEvent(email: String, id: String) = request("deleteEvent", email) { box ->
        val old = box.events[id] ?: throw MessagingException(MessagingException.NOT_FOUND, "No event $id", id)
        writable(box, old.calendarId)
        box.events.remove(id)
    }
}
