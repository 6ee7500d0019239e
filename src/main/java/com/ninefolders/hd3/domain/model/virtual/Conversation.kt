package com.ninefolders.hd3.domain.model.virtual

import com.ninefolders.hd3.domain.entity.MessageEntity

enum class ConversationItemType { Parent, Child, Single }

/** Names a conversation row or one message in it. */
data class ConversationItemId(
    val rawId: Long,
    val accountId: Long,
    val itemType: ConversationItemType,
    val conversationId: Long,
)

/**
 * Messages that share a thread, as the list shows them: newest first; [id]'s raw id is the newest
 * message's id.
 */
data class Conversation(
    val id: ConversationItemId,
    val accountId: Long,
    val mailboxId: Long,
    val messages: List<MessageEntity>,
) : SectionSource {
    private val latest get() = messages.first()
    val subject: String get() = latest.subject
    val fromAddress: String? get() = latest.fromAddress
    val fromName: String? get() = latest.fromName
    val snippet: String get() = latest.snippet
    val timestamp: Long get() = latest.timestamp
    val read: Boolean get() = messages.all { it.read }
    val flagged: Boolean get() = messages.any { it.flagged }
    val important: Boolean get() = messages.any { it.important }
    val hasAttachment: Boolean get() = messages.any { it.attachments.isNotEmpty() }
    val categoryIds: Set<Long> get() = messages.flatMapTo(mutableSetOf()) { it.categoryIds }
    val ids: List<Long> get() = messages.map { it.id }
}

enum class MessageFilterOption { Unread, Flagged, HasAttachment }

/** How a message list is asked for. */
data class MessageOption(
    val filters: Set<MessageFilterOption> = emptySet(),
    val excludedIds: List<Long> = emptyList(),
) {
    var focusInboxOption: com.ninefolders.hd3.domain.model.FocusedInbox? = null
    var useConversation: Boolean = true
    var keepCurrentConversationId: Long? = null
}

/** Loading state of a list's sync. */
enum class SyncStateStatus { Idle, Loading, Done, Failed }

/** Something a list can be split into sections by (e.g. a date). */
interface SectionSource
