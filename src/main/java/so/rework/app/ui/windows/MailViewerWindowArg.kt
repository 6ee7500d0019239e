package so.rework.app.ui.windows

import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.virtual.Conversation

/**
 * What a mail viewer window shows: [conversation] of [accountId], only [messages] of it when not
 * empty; with [useThread] off only its newest message. [showFilter] is false where the caller
 * (Office Oracle) opens one message it found rather than a list's conversation.
 */
data class MailViewerWindowArg(
    val accountId: Long,
    val conversation: Conversation,
    val messages: List<MessageEntity> = emptyList(),
    val useThread: Boolean = true,
    val showFilter: Boolean = true,
) {
    /** The messages the window shows. */
    val shownMessages: List<MessageEntity>
        get() = messages.ifEmpty { conversation.messages }.let { if (useThread) it else it.take(1) }
}
