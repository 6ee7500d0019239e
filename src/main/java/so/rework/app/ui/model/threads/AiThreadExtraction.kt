/*
 * Turns an AI extraction of a message into display models for a thread page, with HTML-escaped
 * text for the page and JSON output for tasks and events. Extraction.create is the entry point. It
 * wraps the user lookup so that it never returns null, then passes each task and event through the
 * private toWeb converters. Those converters name people from the senders list first and fall back
 * to the lookup. Escaping happens during conversion, so the toJson methods emit text that is
 * already escaped.
 */
package so.rework.app.ui.model.threads

import android.util.Patterns
import com.rework.foundation.model.ai.AiEmailStatus
import com.rework.foundation.model.ai.AiEventExtraction
import com.rework.foundation.model.ai.AiInfoExtraction
import com.rework.foundation.model.ai.AiTaskExtraction
import com.rework.foundation.model.ai.IgnoreTaskId
import com.rework.foundation.model.ai.AiExtraction
import org.json.JSONArray
import org.json.JSONObject

/**
 * Status order: overdue wins over ignored, and ignored wins over the mapped taskStatus. An overdue
 * task that is also listed in ignoreTaskIds therefore gets Overdue. An unrecognised taskStatus
 * leaves status null.
 */
private suspend fun AiTaskExtraction.toWeb(useTracking: Boolean, ignoreTaskIds: List<IgnoreTaskId>, accountEmails: List<String> ,findUser: suspend (String) -> Thread.Address, addresses: List<Thread.Address>): AiThreadExtraction.Task {
    val status: String? = when {
        isOverdueAsOfToday -> AiEmailStatus.Overdue.value
        ignoreTaskIds.any { it.id == taskId } -> AiEmailStatus.Ignore.value
        else -> AiEmailStatus.of(taskStatus)?.value
    }
    // Resolve each assignee from the known addresses, falling back to a user lookup for e-mails
    val contacts =  assignee.map { entry ->
        if (entry.isEmail()) {
            // A sender match counts only if it carries a non-empty name; otherwise findUser runs,
            // which from create yields an address with a null name for unknown e-mails.
            addresses.firstOrNull { it.email == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: findUser(entry)
        } else if (entry.isNotEmpty()) {
            // A non-email entry is matched by name; without a named match it becomes an address
            // whose name is the raw text and whose e-mail is empty.
            addresses.firstOrNull { it.name == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: Thread.Address(entry, "")
        } else {
            Thread.Address(entry, "")
        }
    }
    // This runs on the resolved, unescaped addresses, before names are escaped below.
    val isAssignedMe = contacts.any {  containsIgnoreEscape(accountEmails, it.email) }
    return AiThreadExtraction.Task(
        taskId = taskId?.toString(),
        startDate = startDate,
        dueDate = dueDate,
        completedDate = completeData,
        status = status,
        assignees = contacts.map { it.copy(name = it.name.escape()) },
        subject = if (useTracking && taskId != null) "[$taskId] ${subject.escape()}" else subject.escape(),
        body = body.escape(),
        isAssignedMe = isAssignedMe,
        isWrongStatus = AiEmailStatus.Completed.value.equals(orgStatus, ignoreCase = true)
    )
}

fun containsIgnoreEscape(emails: List<String>, email: String): Boolean {
    return emails.any { it.equals(email, ignoreCase = true) }
}

/**
 * Resolves attendees the same way tasks resolve assignees, but computes no status or ownership
 * flag.
 */
private suspend fun AiEventExtraction.toWeb(useTracking: Boolean, findUser: suspend (String) -> Thread.Address, addresses: List<Thread.Address>): AiThreadExtraction.Event {
    // Resolve each attendee from the known addresses, falling back to a user lookup for e-mails
    val contacts =  attendees.map { entry ->
        if (entry.isEmail()) {
            addresses.firstOrNull { it.email == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: findUser(entry)
        } else if (entry.isNotEmpty()) {
            addresses.firstOrNull { it.name == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: Thread.Address(entry, "")
        } else {
            Thread.Address(entry, "")
        }
    }
    return AiThreadExtraction.Event(
        eventId = eventId?.toString(),
        title = if (useTracking && eventId != null) "[$eventId] ${title.escape()}" else title.escape(),
        location = location,
        startDate = startDate,
        endDate = endDate,
        allDayEvent = allDay,
        description = description.escape(),
        meetingLink = meetingLink,
        attendees = contacts.map { it.copy(name = it.name.escape()) },
    )
}

 /**
  * matches() requires the whole string to fit Android's e-mail pattern, so text around an address
  * makes this false.
  */
 fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

private fun AiInfoExtraction.toWeb(): AiThreadExtraction.Info {
    // A null key or first value becomes an empty string, so Info never holds null.
    return AiThreadExtraction.Info(key.escape() ?: "", firstValue().escape() ?: "")
}

/** Escapes text for HTML; null stays null. */
fun String?.escape(): String? = this?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")
    ?.replace("\"", "&quot;")?.replace("'", "&#39;")

/** What an AI extraction of a message shows on the thread page. */
object AiThreadExtraction {
    // subject, body and assignee names arrive HTML-escaped from toWeb; dates and status do not.
    data class Task(
        val taskId: String?,
        val startDate: String?,
        val dueDate: String?,
        val completedDate: String?,
        val status: String?,
        val assignees: List<Thread.Address>,
        val subject: String?,
        val body: String?,
        val isAssignedMe: Boolean,
        val isWrongStatus: Boolean,
    ) {
        /**
         * With Android's org.json, putting a null value removes the key, so null fields are absent
         * from the JSON rather than written as null.
         */
        fun toJson(): JSONObject = JSONObject().put("taskId", taskId).put("startDate", startDate).put("dueDate", dueDate)
            .put("completedDate", completedDate).put("status", status).put("subject", subject).put("body", body)
            .put("assignees", JSONArray(assignees.map { it.toJson() })).put("isAssignedMe", isAssignedMe)
            .put("isWrongStatus", isWrongStatus)
    }

    // title, description and attendee names are escaped; location and meetingLink are passed
    // through as given.
    data class Event(
        val eventId: String?,
        val title: String?,
        val location: String?,
        val startDate: String?,
        val endDate: String?,
        val allDayEvent: Boolean,
        val description: String?,
        val meetingLink: String?,
        val attendees: List<Thread.Address>,
    ) {
        fun toJson(): JSONObject = JSONObject().put("eventId", eventId).put("title", title).put("location", location)
            .put("startDate", startDate).put("endDate", endDate).put("allDayEvent", allDayEvent)
            .put("description", description).put("meetingLink", meetingLink)
            .put("attendees", JSONArray(attendees.map { it.toJson() }))
    }

    // Both fields are escaped and never null.
    data class Info(val key: String, val value: String)

    data class Extraction(val tasks: List<Task>, val events: List<Event>, val infos: List<Info>) {
        companion object {
            /**
             * Maps an extraction for the page. People are named from [senders] first, then looked up
             * (an address nobody knows keeps no name). Information items only with [aiInfoMode].
             */
            suspend fun create(
                senders: List<Thread.Address>,
                alreadyTasks: List<IgnoreTaskId>,
                extraction: AiExtraction,
                aiInfoMode: Boolean,
                aiTrackingMode: Boolean,
                accountEmails: List<String>,
                userCacheHandler: suspend (String) -> Thread.Address?,
            ): Extraction {
                // Unknown e-mails become an address with no name and the e-mail itself, so every
                // entry still resolves to an address.
                val findUser: suspend (String) -> Thread.Address = { email -> userCacheHandler(email) ?: Thread.Address(null, email) }
                return Extraction(
                    tasks = extraction.tasks.map { it.toWeb(aiTrackingMode, alreadyTasks, accountEmails, findUser, senders) },
                    events = extraction.events.map { it.toWeb(aiTrackingMode, findUser, senders) },
                    infos = if (aiInfoMode) extraction.infos.map { it.toWeb() } else emptyList(),
                )
            }
        }
    }
}
