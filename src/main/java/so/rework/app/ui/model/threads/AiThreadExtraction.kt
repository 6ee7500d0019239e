package so.rework.app.ui.model.threads

import android.util.Patterns
import com.rework.foundation.model.ai.AiEmailStatus
import com.rework.foundation.model.ai.AiEventExtraction
import com.rework.foundation.model.ai.AiInfoExtraction
import com.rework.foundation.model.ai.AiTaskExtraction
import com.rework.foundation.model.ai.IgnoreTaskId

private suspend fun AiTaskExtraction.toWeb(useTracking: Boolean, ignoreTaskIds: List<IgnoreTaskId>, accountEmails: List<String> ,findUser: suspend (String) -> Thread.Address, addresses: List<Thread.Address>): AiThreadExtraction.Task {
    val status: String? = when {
        // Order matters: an overdue task shows Overdue even if its id is ignored, and an ignored
        // id wins over the extracted task status.
        isOverdueAsOfToday -> AiEmailStatus.Overdue.value
        ignoreTaskIds.any { it.id == taskId } -> AiEmailStatus.Ignore.value
        else -> AiEmailStatus.of(taskStatus)?.value
    }
    // Resolve each assignee from the known addresses, falling back to a user lookup for e-mails
    val contacts =  assignee.map { entry ->
        if (entry.isEmail()) {
            // A known address with a null or empty name counts as unmatched, so the lookup runs
            // for that e-mail instead.
            addresses.firstOrNull { it.email == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: findUser(entry)
        } else if (entry.isNotEmpty()) {
            // Non-e-mail entries are matched by display name, never by e-mail.
            addresses.firstOrNull { it.name == entry }?.takeIf { !it.name.isNullOrEmpty() } ?: Thread.Address(entry, "")
        } else {
            Thread.Address(entry, "")
        }
    }
    // Checked on the unescaped contacts, since escaping is applied only afterwards.
    val isAssignedMe = contacts.any {  containsIgnoreEscape(accountEmails, it.email) }
    return AiThreadExtraction.Task(
        taskId = taskId?.toString(),
        startDate = startDate,
        dueDate = dueDate,
        completedDate = completeData,
        status = status,
        assignees = contacts.map { it.copy(name = it.name.escape()) },
        subject = if (useTracking)"[$taskId] ${subject.escape()}" else subject.escape(),
        body = body.escape(),
        isAssignedMe = isAssignedMe,
        isWrongStatus = AiEmailStatus.Completed.value.equals(orgStatus, ignoreCase = true)
    )
}

fun containsIgnoreEscape(emails: List<String>, email: String): Boolean {
    return emails.any { it.equals(email, ignoreCase = true) }
}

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
        title = if (useTracking)"[$eventId] ${title.escape()}" else title.escape(),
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
  * The whole string must match, so surrounding spaces make it fail.
  */
 fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

private fun AiInfoExtraction.toWeb(): AiThreadExtraction.Info {
    // A null escape result becomes an empty string.
    return AiThreadExtraction.Info(key.escape() ?: "", firstValue().escape() ?: "")
}
