/*
 * Use-case wrappers over MailActions. Each one first expands the given ids through the action
 * option, which may add conversation members in the option's folder, and then applies one change:
 * a move, a delete, a flag or categories. Archive and junk return Failed when nothing matched and
 * NoFolder when an account lacks the target folder. Delete and category changes return the ids
 * that their undo calls need.
 */
package com.ninefolders.hd3.data.interactor.message.action

import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.model.MessageActionOption
import com.ninefolders.hd3.domain.model.MessageArchiveOrJunkStatus
import com.ninefolders.hd3.domain.model.TrashAction
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import so.rework.app.data.ServiceLocator

/** Moves the conversations to their account's archive folder. */
class ArchiveMessageInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(conversationIds: List<ConversationItemId>, option: MessageActionOption): MessageArchiveOrJunkStatus {
        // An empty list here means none of the ids are in the store.
        val messages = locator.mailActions.expand(conversationIds.map { it.rawId }, option)
        if (messages.isEmpty()) return MessageArchiveOrJunkStatus.Failed
        // moveToType checks every account's target folder before moving anything, so NoFolder
        // means no message moved.
        return if (locator.mailActions.moveToType(messages, Folder.TYPE_ARCHIVE)) MessageArchiveOrJunkStatus.Success
        else MessageArchiveOrJunkStatus.NoFolder
    }
}

/** Moves the conversations to their account's junk folder. */
class MoveToJunkMessageInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(messageIds: Set<ConversationItemId>, option: MessageActionOption): MessageArchiveOrJunkStatus {
        val messages = locator.mailActions.expand(messageIds.map { it.rawId }, option)
        if (messages.isEmpty()) return MessageArchiveOrJunkStatus.Failed
        return if (locator.mailActions.moveToType(messages, Folder.TYPE_JUNK)) MessageArchiveOrJunkStatus.Success
        else MessageArchiveOrJunkStatus.NoFolder
    }
}

/** Moves messages out of junk into the inbox of [accountId]; false when nothing moved. */
class MoveToNotJunkMessageInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(accountId: Long, messageIds: List<Long>, option: MessageActionOption): Boolean {
        val messages = locator.mailActions.expand(messageIds, option)
        if (messages.isEmpty()) return false
        return locator.mailActions.moveToType(messages, Folder.TYPE_INBOX)
    }
}

/**
 * Messages already in the target folder are skipped. A target folder of another account makes
 * MailActions throw.
 */
class MoveMessageInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(itemIds: List<Long>, targetFolderId: Long, option: MessageActionOption) {
        locator.mailActions.move(locator.mailActions.expand(itemIds, option), targetFolderId)
    }
}

/**
 * Deletes messages: to the trash (remembered in [stateStore] for undo), or for good when asked or
 * when they are in the trash already.
 */
class DeleteMessageInteractor(private val locator: ServiceLocator, private val stateStore: DeleteEmailStateStore?) {
    /** Returns the ids of the messages moved to trash, for undoDelete. */
    suspend operator fun invoke(messages: List<Long>, option: MessageActionOption): List<Long> {
        val actions = locator.mailActions
        val list = actions.expand(messages, option)
        // The trash check runs before any delete, so it sees each message's folder as it was.
        val inTrash = list.filter { locator.folderRepository.getFolder(it.mailboxKey)?.isTrash() == true }
        // PermanentlyDelete removes every expanded message, trash or not, and leaves nothing to
        // undo.
        if (option.action == TrashAction.PermanentlyDelete) {
            actions.deletePermanently(list)
            return emptyList()
        }
        // Messages already in the trash are deleted for good, not moved again, and are left out of
        // the returned ids.
        actions.deletePermanently(inTrash)
        val toTrash = list - inTrash.toSet()
        val moved = mutableListOf<Long>()
        // Grouped per account because each account has its own trash. An account with no trash
        // folder has its messages deleted for good, and they are not returned.
        toTrash.groupBy { it.accountKey }.forEach { (accountId, ms) ->
            val trash = actions.folderOfType(accountId, Folder.TYPE_TRASH)
            if (trash == null) {
                actions.deletePermanently(ms)
            } else {
                // Origins are recorded before the move, while mailboxKey still holds the source
                // folder. A null stateStore means no undo record is kept.
                ms.forEach { stateStore?.recordDelete(it.id, it.mailboxKey) }
                actions.move(ms, trash.id)
                moved += ms.map { it.id }
            }
        }
        return moved
    }
}

/** Sets (state 1) or clears (state 0) the follow-up flag. */
class FollowActionInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(messageIds: List<Long>, followState: Int, option: MessageActionOption) {
        // The group option's updateGroup decides whether conversation members join. Without a
        // group option, expand returns only the given messages.
        val messages = locator.mailActions.expand(messageIds, option, option.groupOption?.updateGroup == true)
        // Any followState other than 1 clears the flag.
        locator.mailActions.update(messages, flagged = followState == 1)
    }
}

/**
 * Sets or clears importance only on messages of accountId; other expanded messages are left as
 * they are.
 */
class ImportantMessageInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(accountId: Long, messageIds: List<Long>, important: Boolean, option: MessageActionOption) {
        val messages = locator.mailActions.expand(messageIds, option, option.groupOption?.updateGroup == true)
        locator.mailActions.update(messages.filter { it.accountKey == accountId }, important = important)
    }
}

/**
 * Only messages not already in the wanted state are sent on, so messages that are already right
 * get no server update.
 */
class MarkAsReadOrUnReadInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(conversationIds: List<Long>, read: Boolean, option: MessageActionOption) {
        val messages = locator.mailActions.expand(conversationIds, option, option.groupOption?.updateGroup == true)
        locator.mailActions.update(messages.filter { it.read != read }, read = read)
    }
}

/** Marks an opened message read; true when it was unread. */
class MarkReadWhenOpeningEmailInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(messageId: Long): Boolean {
        // A missing or already-read message returns false and changes nothing.
        val message = locator.messageRepository.getMessage(messageId) ?: return false
        if (message.read) return false
        locator.mailActions.update(listOf(message), read = true)
        return true
    }
}

/** Replaces the messages' categories with [categories]. */
class ChangeCategoryInteractor(private val locator: ServiceLocator) {
    /** Returns the ids of the messages changed, for undoCategories. */
    suspend operator fun invoke(conversationIds: List<Long>, categories: List<Category>, option: MessageActionOption): List<Long> {
        val messages = locator.mailActions.expand(conversationIds, option, option.groupOption?.updateGroup == true)
        // setCategories stores each message's old category ids by message id; undoCategories reads
        // them back with the ids returned here.
        locator.mailActions.setCategories(messages, categories.map { it.id })
        return messages.map { it.id }
    }
}
