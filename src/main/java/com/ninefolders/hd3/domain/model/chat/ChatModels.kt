package com.ninefolders.hd3.domain.model.chat

/** The state of a chat item (message or reaction). */
enum class ChatItemFlags {
    Normal,

    /** Written here, not yet accepted by the server. */
    Sending,

    /** The server refused or could not be reached; the item may be sent again or dropped. */
    Failed,

    /** Removed by its author. */
    Delete,
}

/** A member as a room lists it. */
data class ChatMemberOfRoom(val email: String, val name: String)

/** The server id of the last message [email] has read in a room. */
data class ChatLastReadMessageId(val email: String, val serverId: Long)

enum class ChatReactionType { Ok, Like, Heart, Laugh, Surprised, Sad, Angry, Custom }

/** What a reaction is: one of the set types, or a custom emoji held in [data]. */
data class ChatReactionInput(val type: ChatReactionType, val data: String? = null) {
    companion object {
        val defaultReactions: List<ChatReactionInput> =
            ChatReactionType.entries.filter { it != ChatReactionType.Custom }.map { ChatReactionInput(it) }
    }
}

/** A member's reaction to a message. */
data class ChatReaction(
    val input: ChatReactionInput,
    val email: String,
    val status: ChatItemFlags = ChatItemFlags.Normal,
) {
    /** Reactions are grouped by this: the same emoji. */
    val type: ChatReactionInput get() = input

    fun toChatReactionInput(): ChatReactionInput = input
}

/** The message a message answers, as shown above its text. */
data class ChatReply(val messageId: String, val sender: String, val senderName: String, val content: String)

data class MentionMemberInfo(val displayName: String, val emailAddress: String)

/**
 * A member mentioned in a message. [index] is the id its at-tag carries in the message text, which
 * is its position in the message's mention list.
 */
data class MentionMember(val member: MentionMemberInfo, val index: String?)

/** A file sent in a message; [id] is unique in the account. */
data class ChatFile(val id: Long, val name: String, val size: Long, val mimeType: String) {
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
