/*
 * Pulls an account's folders, categories and messages from the account server, turns them into
 * store entities and puts them in place of that account's old ones in a single store update. Every
 * sync runs on a one-thread dispatcher, so requestSync, requestSyncAll and syncNow never overlap.
 * While a sync runs, its account id is in syncing. A message whose MIME bytes match the stored
 * copy keeps its parsed entity, so only new or changed messages are parsed again.
 */
package com.ninefolders.hd3.data.sync

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.mime.MimeCodec
import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CategoryEntity
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.manager.AppStateManager
import com.ninefolders.hd3.domain.manager.SyncError
import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import so.rework.stub.server.AccountServer

/**
 * Pulls each account's folders, messages and categories from the account server into the store,
 * one account at a time. A failed sync is reported through [AppStateManager.reportSyncError]; a
 * good one clears that account's errors.
 */
class SyncManager(
    private val store: LocalStore,
    private val server: AccountServer,
    private val appStateManager: AppStateManager,
    private val isNetworkReachable: () -> Boolean = { true },
) {
    // sync does not suspend, so each sync holds this single-parallelism dispatcher until it
    // finishes, and queued requests wait their turn.
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)
    // With SupervisorJob, a sync that throws something other than MessagingException fails only
    // its own job, and the scope stays usable for later requests.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // A set, so several accounts can be listed at once (a sync queued through syncNow and one
    // through requestSync alternate, never overlap).
    private val _syncing = MutableStateFlow<Set<Long>>(emptySet())
    /** Accounts whose sync is running now. */
    val syncing: StateFlow<Set<Long>> = _syncing.asStateFlow()

    // Returns at once; the sync's Boolean result is dropped, and only the Job shows when it ends.
    fun requestSync(accountId: Long): Job = scope.launch { sync(accountId) }

    // Reads the account list once, then syncs the accounts in order inside one coroutine; a failed
    // account does not stop the rest.
    fun requestSyncAll(): Job = scope.launch { store.accounts.value.forEach { sync(it.id) } }

    /** Syncs [accountId] now (one sync at a time); true when it succeeded. */
    suspend fun syncNow(accountId: Long): Boolean = withContext(dispatcher) { sync(accountId) }

    // An id that is not in the store returns false without touching syncing or the error list.
    private fun sync(accountId: Long): Boolean {
        val account = store.accounts.value.firstOrNull { it.id == accountId } ?: return false
        _syncing.update { it + accountId }
        try {
            // An unreachable network is raised as IOERROR, so it goes through the same catch and
            // is reported as NetworkNotConnectedError, which NetworkManager clears when the
            // network returns.
            if (!isNetworkReachable()) {
                throw MessagingException(MessagingException.IOERROR, "The network is not reachable")
            }
            pull(account)
            // With no type given, this clears every kind of error for the account.
            appStateManager.clearSyncError(accountId)
            return true
        } catch (e: MessagingException) {
            LogTimber.w("Sync of %s failed: %s", account.emailAddress, e.message)
            appStateManager.reportSyncError(SyncError(accountId, account.emailAddress, e.toSyncErrorType(), e.message))
            // Only MessagingException is caught; any other exception propagates to the job or to
            // the syncNow caller after finally runs.
            return false
        } finally {
            // Runs on every path, so a failed or throwing sync never leaves its id in syncing.
            _syncing.update { it - accountId }
        }
    }

    // For example, UNAUTHORIZED (124) maps to AuthenticationError, while NOT_FOUND falls to
    // ServerError.
    private fun MessagingException.toSyncErrorType() = when (exceptionType) {
        MessagingException.IOERROR -> NotifySyncError.NetworkNotConnectedError
        MessagingException.AUTHENTICATION_FAILED, MessagingException.UNAUTHORIZED -> NotifySyncError.AuthenticationError
        else -> NotifySyncError.ServerError
    }

    // Every server call finishes before the store is touched, so a failure partway leaves the
    // stored mail as it was.
    private fun pull(account: AccountEntity) {
        val email = account.emailAddress
        val remoteFolders = server.folders(email)
        // A parent server id goes through the same "folder" localId lookup; a root folder gets -1.
        val folders = remoteFolders.map { f ->
            Folder(
                id = store.localId("folder", account.id, f.id),
                accountId = account.id,
                serverId = f.id,
                name = f.name,
                type = f.type,
                parentId = f.parentId?.let { store.localId("folder", account.id, it) } ?: -1,
                protocolType = account.protocolType,
            )
        }
        val categories = server.categories(email).map {
            CategoryEntity(store.localId("category", account.id, it.id), account.id, it.id, it.name, it.color)
        }
        // Maps category server id to local id; a message's category that the server did not list
        // is dropped by mapNotNull below.
        val categoryIds = categories.associate { it.serverId to it.id }
        // A snapshot of the stored messages, read once before any messages are fetched.
        val old = store.mail.value.messages
        val messages = folders.flatMap { folder ->
            server.messages(email, folder.serverId!!).map { r ->
                val id = store.localId("message", account.id, r.serverId)
                val known = old[id]
                // contentEquals compares the bytes themselves; a message that was only marked read
                // on the server keeps its entity, and only its flags change through copy.
                val base = if (known != null && known.mime.contentEquals(r.mime)) known else toEntity(id, account.id, r.serverId, r.mime)
                // Folder and server flags always overwrite the base, so the defaults toEntity sets
                // never survive a sync.
                base.copy(
                    mailboxKey = folder.id, read = r.read, flagged = r.flagged, important = r.important,
                    categoryIds = r.categories.mapNotNull { categoryIds[it] },
                )
            }
        }
        // Drops everything this account had and puts in what the server returned, so items the
        // server no longer lists are removed; other accounts' data is kept.
        store.updateMail { data ->
            data.copy(
                folders = data.folders.filterValues { it.accountId != account.id } + folders.associateBy { it.id },
                messages = data.messages.filterValues { it.accountKey != account.id } + messages.associateBy { it.id },
                categories = data.categories.filterValues { it.accountId != account.id } + categories.associateBy { it.id },
            )
        }.also { LogTimber.i("Synced %s: %d folders, %d messages", email, folders.size, messages.size) }
    }

    // syncNow uses the dispatcher directly rather than the scope, so it still runs after close;
    // launches through requestSync do not.
    fun close() = scope.cancel()

    companion object {
        /** Builds the stored form of a message the server sent. */
        fun toEntity(id: Long, accountId: Long, serverId: String, mime: ByteArray): MessageEntity {
            // The mailbox of -1 and the false flags set here are placeholders that pull replaces
            // through copy.
            val p = MimeCodec.parse(mime)
            return MessageEntity(
                id = id, accountKey = accountId, mailboxKey = -1, serverId = serverId, messageId = p.messageId,
                conversationId = p.threadKey, subject = p.subject, fromAddress = p.fromAddress, fromName = p.fromName,
                to = p.to, cc = p.cc, timestamp = p.timestamp, read = false, flagged = false, important = false,
                categoryIds = emptyList(), snippet = p.snippet, bodyText = p.bodyText, bodyHtml = p.bodyHtml,
                attachments = p.attachments, mime = mime,
            )
        }
    }
}
