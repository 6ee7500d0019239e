package com.ninefolders.hd3.data.message

import com.ninefolders.hd3.data.sync.SyncManager
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.repository.ConversationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import so.rework.stub.server.AccountServer
import so.rework.stub.server.createFolder
import so.rework.stub.server.deleteFolder
import so.rework.stub.server.moveFolder
import so.rework.stub.server.renameFolder

/**
 * Edits mail folders (the drawer's create, rename, move, delete and empty): each edit goes to the
 * account server first, then the account is synced so the store shows it. A refused edit throws
 * MessagingException and changes nothing.
 */
class MailFolderActions(
    private val server: AccountServer,
    private val syncManager: SyncManager,
    private val accountRepository: AccountRepository,
    private val conversationRepository: ConversationRepository,
    private val messageRepository: MessageRepository,
    private val mailActions: MailActions,
) {
    private fun email(accountId: Long) = accountRepository.getAccount(accountId)?.emailAddress
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No account $accountId", accountId)

    private suspend fun edit(accountId: Long, block: (email: String) -> Unit) {
        withContext(Dispatchers.IO) { block(email(accountId)) }
        syncManager.syncNow(accountId)
    }

    /** Creates [name] under [parent] (at the top when null) in [accountId]. */
    suspend fun create(accountId: Long, parent: Folder?, name: String) = edit(accountId) { server.createFolder(it, name, parent?.serverId) }

    suspend fun rename(folder: Folder, name: String) = edit(folder.accountId) { server.renameFolder(it, folder.serverId!!, name) }

    /** Moves [folder] under [target] (to the top when null). */
    suspend fun move(folder: Folder, target: Folder?) = edit(folder.accountId) {
        if (target != null && target.accountId != folder.accountId) {
            throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Cannot move a folder to another account")
        }
        server.moveFolder(it, folder.serverId!!, target?.serverId)
    }

    suspend fun delete(folder: Folder) = edit(folder.accountId) { server.deleteFolder(it, folder.serverId!!) }

    /** Deletes every message of [folder] for good (for a combined folder, of each account's folder of its type). */
    suspend fun empty(folder: Folder) {
        val account = accountRepository.getAccount(folder.accountId)?.toUiMapper()
            ?: com.ninefolders.hd3.domain.model.virtual.Account.unifiedAccount
        val option = MessageOption().apply { useConversation = false }
        val ids = conversationRepository.getMessages(account, folder, option).flatMap { it.ids }
        mailActions.deletePermanently(messageRepository.getMessages(ids))
    }
}
