package com.ninefolders.hd3.data.message

import so.rework.app.data.ServiceLocator

/** Remembers the folder each message was deleted (moved to trash) from, so the delete can be undone. */
class DeleteEmailStateStore(private val locator: ServiceLocator = ServiceLocator) {
    private val origins = HashMap<Long, Long>()

    @Synchronized
    fun recordDelete(messageId: Long, fromFolderId: Long) {
        origins[messageId] = fromFolderId
    }

    @Synchronized
    fun isDeleted(messageId: Long): Boolean = messageId in origins

    /** Moves the messages back to where they were deleted from. */
    suspend fun undoDelete(ids: List<Long>) {
        val back = synchronized(this) { ids.mapNotNull { id -> origins.remove(id)?.let { id to it } } }
        val actions = locator.mailActions
        back.groupBy({ it.second }, { it.first }).forEach { (folderId, messageIds) ->
            actions.move(locator.messageRepository.getMessages(messageIds), folderId)
        }
    }
}
