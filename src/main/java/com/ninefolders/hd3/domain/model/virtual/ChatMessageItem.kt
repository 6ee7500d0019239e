package com.ninefolders.hd3.domain.model.virtual

import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.model.chat.ChatFile
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.chat.MentionMember

/**
 * A chat message as the screens show it. [content] is the message's HTML; [serverId] orders the
 * messages of a room (0 while the message is not on the server). [accountEmail] is the reader's
 * own address, [parentId] the thread the message belongs to, [comments] the size of its own thread.
 */
data class ChatMessageItem(
    val messageId: String,
    val roomId: Long,
    val accountEmail: String,
    val serverId: Long,
    val sender: String,
    val senderMember: ChatMemberEntity?,
    val createTime: Long,
    val content: String,
    val reactions: List<ChatReaction>? = null,
    val mentions: List<MentionMember>? = null,
    val chatReply: ChatReply? = null,
    val comments: Int = 0,
    val parentId: String? = null,
    val files: List<ChatFile> = emptyList(),
    val status: ChatItemFlags = ChatItemFlags.Normal,
) {
    val isDeleted: Boolean get() = status == ChatItemFlags.Delete
    val isSendFailed: Boolean get() = status == ChatItemFlags.Failed
}

/** The reader's own live reaction to this message, if any. */
fun ChatMessageItem.selfReactionInput(): ChatReactionInput? =
    reactions?.firstOrNull { it.email.equals(accountEmail, true) && it.status != ChatItemFlags.Delete }?.input
