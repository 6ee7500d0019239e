package so.rework.app.ui.model

import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageType
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Person
import com.rework.foundation.model.ai.AiEmailStatus
import com.rework.foundation.model.ai.AiFeedBack
import com.rework.foundation.model.ai.AiLoading
import com.ninefolders.hd3.domain.model.AiFeature
import so.rework.app.ui.screens.mail.list.component.Section

/**
 * One row of the conversation list (a thread, or one message of an expanded thread in
 * [messages]). [senders] are the thread's senders, newest first, with null for the account's own
 * address; [aiSummary] is the AI summary text (first line a subject) when there is one.
 */
data class ConversationViewData(
    val id: ConversationItemId,
    val accountId: Long,
    val mailboxId: Long,
    val subject: String,
    val snippet: String?,
    val displayPerson: Person,
    val senders: List<String?>,
    val timestamp: Long,
    val formattedDate: String,
    val read: Boolean,
    val flagged: Boolean,
    val important: Boolean,
    val priority: Int,
    val showAttachmentIcon: Boolean,
    val isDraft: Boolean,
    val messageType: MessageType,
    val categories: List<Category>,
    val unifiedCategories: List<Category>,
    val unifiedNumMessages: Int,
    val messages: List<ConversationViewData> = emptyList(),
    val sectionItem: Section? = null,
    val checked: CheckState = CheckState.Off,
    val priorityFocusInbox: FocusedInbox? = null,
    val messageClass: String? = null,
    val aiSummary: String? = null,
    val aiLoading: AiLoading? = null,
    val aiProgress: Set<AiFeature> = emptySet(),
    val aiFeedback: AiFeedBack? = null,
    val aiLatestEmailStatus: AiEmailStatus? = null,
    val latestReply: String? = null,
    val isAssignedMe: Boolean = false,
    val isCanDragAndDrop: Boolean = true,
) {
    val isConversation: Boolean get() = messages.size > 1

    fun hasAiSummary(): Boolean = aiSummary != null

    /** The senders' names, the account's own address shown as [connector] ("me"). */
    fun getDisplayPersonName(connector: String): String =
        senders.map { it ?: connector }.distinct().joinToString(", ").ifEmpty { displayPerson.displayName }
}
