package com.ninefolders.hd3.domain.entity

/** A file attached to a message. */
data class AttachmentEntity(val fileName: String, val mimeType: String, val size: Long)

/**
 * A message as the local store keeps it. [mime] is the message as the server sent it (RFC 822),
 * [conversationId] groups the messages of one thread.
 */
data class MessageEntity(
    val id: Long,
    val accountKey: Long,
    val mailboxKey: Long,
    val serverId: String,
    val messageId: String?,
    val conversationId: Long,
    val subject: String,
    val fromAddress: String?,
    val fromName: String?,
    val to: List<String>,
    val cc: List<String>,
    val timestamp: Long,
    val read: Boolean,
    val flagged: Boolean,
    val important: Boolean,
    val categoryIds: List<Long>,
    val snippet: String,
    val bodyText: String,
    val bodyHtml: String?,
    val attachments: List<AttachmentEntity>,
    val mime: ByteArray,
    val sendFailed: Boolean = false,
) {
    val accountId: Long get() = accountKey

    override fun equals(other: Any?): Boolean = other is MessageEntity && other.id == id && other.toKey() == toKey()
    override fun hashCode(): Int = id.hashCode()
    private fun toKey() = listOf(mailboxKey, read, flagged, important, categoryIds, serverId, sendFailed)
}

/** A category (label) as the local store keeps it. */
data class CategoryEntity(val id: Long, val accountId: Long, val serverId: String, val name: String, val color: Int)

/** A mail folder as the local store keeps it (the calendar's share flags live here too). */
object MailboxEntity {
    const val FLAG_SHARED = 1

    fun isSharedCalendar(shareFlags: Int): Boolean = shareFlags and FLAG_SHARED != 0
}
