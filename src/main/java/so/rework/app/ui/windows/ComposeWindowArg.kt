package so.rework.app.ui.windows

import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.platform.cypher.file.EMLIFile
import com.rework.foundation.model.ai.AiReply

/**
 * What a compose window starts with: a new message, or a reply / forward of [messageId] (-1 for
 * none) from [accountId], with the subject, recipients, attachments and AI draft given.
 * [isEditDraft] opens the message [messageId] itself for editing.
 */
data class ComposeWindowArg(
    val composeType: ComposeType,
    val isEditDraft: Boolean,
    val messageId: Long,
    val accountId: Long,
    val aiReply: AiReply? = null,
    val subject: String = "",
    val attachments: List<EMLIFile> = emptyList(),
    val to: List<Person> = emptyList(),
    val cc: List<Person> = emptyList(),
)
