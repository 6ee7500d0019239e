/*
 * Holds the message operations the interactors call, working on MessageEntity lists taken from the
 * store's current mail snapshot. Most writes go through perAccount, which groups by account, looks
 * up the account's address, runs the server call and store update on the IO dispatcher and
 * notifies once per account. The class also keeps in-memory undo state for categories,
 * per-conversation sets of ignored task ids, and a JSON file of per-sender focused-inbox choices.
 */
package com.ninefolders.hd3.data.message

import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.data.sync.SyncManager
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.manager.AppChangeNotifier
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageActionOption
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import so.rework.stub.server.AccountServer
import java.io.File

/**
 * Applies message changes: first on the account server, then in the store, then tells the screens
 * through [AppChangeNotifier]. A change the server refuses throws MessagingException and leaves the
 * store as it was.
 */
class MailActions(
    private val store: LocalStore,
    private val server: AccountServer,
    private val notifier: AppChangeNotifier,
) {
    /**
     * JSON root: account id string → object mapping lowercase sender address → FocusedInbox entry
     * name.
     */
    private val senders = JsonFile(File(store.dataDir, "senders.json"))
    /**
     * Per message id, the category ids it had before its last setCategories. It lives in memory
     * only, so it is gone after a restart.
     */
    private val previousCategories = HashMap<Long, List<Long>>()
    private val ignoredTasks = HashMap<Long, MutableSet<String>>()

    /**
     * Throws NOT_FOUND for an unknown account. Inside perAccount this stops the loop at that
     * account; accounts handled before it stay changed.
     */
    private fun email(accountId: Long) = store.accounts.value.firstOrNull { it.id == accountId }?.emailAddress
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No account $accountId", accountId)

    /**
     * Ids not in the store are dropped without error.
     */
    private fun messages(ids: Collection<Long>): List<MessageEntity> = ids.mapNotNull { store.mail.value.messages[it] }

    /**
     * The messages an action reaches: the given ones, and with a group option (when [wholeGroup])
     * the other messages of their conversations in the option's folder.
     */
    fun expand(ids: Collection<Long>, option: MessageActionOption?, wholeGroup: Boolean = true): List<MessageEntity> {
        val given = messages(ids)
        // Example: with a group option on folder 5, a message of conversation 9 in account 1
        // brings in every account-1 message of conversation 9 in folder 5. For a virtual folder
        // id, the message's own folder is used instead.
        val group = option?.groupOption ?: return given
        if (!wholeGroup) return given
        val all = store.mail.value.messages.values
        return given.flatMap { m ->
            val mailbox = if (VirtualMailbox.isVirtualMailboxId(group.folderId)) m.mailboxKey else group.folderId
            all.filter { it.accountKey == m.accountKey && it.conversationId == m.conversationId && it.mailboxKey == mailbox } + m
        }.distinctBy { it.id }
    }

    /**
     * The first match wins if an account has several folders of one type; null when there is none.
     */
    fun folderOfType(accountId: Long, type: Int): Folder? =
        store.mail.value.folders.values.firstOrNull { it.accountId == accountId && it.type == type }

    private suspend fun perAccount(list: List<MessageEntity>, block: (email: String, accountId: Long, List<MessageEntity>) -> Unit) =
        withContext(Dispatchers.IO) {
            list.groupBy { it.accountKey }.forEach { (accountId, ms) ->
                block(email(accountId), accountId, ms)
                // Notified after that account's block finishes, so screens see the store already
                // updated.
                notifier.notifyMailChanged(accountId)
            }
        }

    /** Moves messages into [targetFolderId] (a folder of their own account). */
    suspend fun move(list: List<MessageEntity>, targetFolderId: Long) {
        // The target must exist before any server call; a missing one fails the whole move.
        val target = store.mail.value.folders[targetFolderId]
            ?: throw MessagingException(MessagingException.NOT_FOUND, "No folder $targetFolderId", targetFolderId)
        // Messages already in the target are skipped. If none remain, no server call and no notify
        // happen.
        perAccount(list.filter { it.mailboxKey != targetFolderId }) { email, accountId, ms ->
            if (accountId != target.accountId) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Cannot move between accounts")
            // serverId!! throws for a target folder with no server id.
            server.move(email, ms.map { it.serverId }, target.serverId!!)
            store.updateMessages(ms.map { it.id }) { it.copy(mailboxKey = targetFolderId) }
        }
    }

    /** Moves each message to the folder of [type] of its account; false when an account has none. */
    suspend fun moveToType(list: List<MessageEntity>, type: Int): Boolean {
        // Every account's target is resolved up front, so a missing folder returns false before
        // any message moves.
        val targets = list.map { it.accountKey }.distinct().associateWith { folderOfType(it, type) }
        if (targets.values.any { it == null }) return false
        list.groupBy { it.accountKey }.forEach { (accountId, ms) -> move(ms, targets.getValue(accountId)!!.id) }
        return true
    }

    suspend fun deletePermanently(list: List<MessageEntity>) = perAccount(list) { email, _, ms ->
        server.delete(email, ms.map { it.serverId })
        store.updateMessages(ms.map { it.id }) { null }
    }

    /**
     * A null argument leaves that field unchanged. The server gets one update call per message.
     */
    suspend fun update(
        list: List<MessageEntity>,
        read: Boolean? = null,
        flagged: Boolean? = null,
        important: Boolean? = null,
        categoryIds: List<Long>? = null,
    ) = perAccount(list) { email, _, ms ->
        val categories = store.mail.value.categories
        ms.forEach { m ->
            server.update(email, m.serverId, read, flagged, important, categoryIds?.map { categories.getValue(it).serverId })
        }
        store.updateMessages(ms.map { it.id }) { m ->
            m.copy(read = read ?: m.read, flagged = flagged ?: m.flagged, important = important ?: m.important, categoryIds = categoryIds ?: m.categoryIds)
        }
    }

    /** Sets the categories, remembering the earlier ones for [undoCategories]. */
    suspend fun setCategories(list: List<MessageEntity>, categoryIds: List<Long>) {
        synchronized(previousCategories) { list.forEach { previousCategories[it.id] = it.categoryIds } }
        // Old categories are saved before the update runs, so undo has them even when the update
        // then throws.
        update(list, categoryIds = categoryIds)
    }

    suspend fun undoCategories(ids: List<Long>) {
        // Entries are removed as they are read, so a second undo for the same ids does nothing.
        val before = synchronized(previousCategories) { ids.mapNotNull { id -> previousCategories.remove(id)?.let { id to it } } }
        // Messages with the same old list are restored together: ids 1 and 2 that both had [3]
        // make one update call.
        before.groupBy({ it.second }, { it.first }).forEach { (categories, messageIds) -> update(messages(messageIds), categoryIds = categories) }
    }

    /** Stores [mime] as a new message in [folder] (an import); returns it. */
    suspend fun append(folder: Folder, mime: ByteArray): MessageEntity = withContext(Dispatchers.IO) {
        // The server append comes first; if it throws, the store is not touched.
        val remote = server.append(email(folder.accountId), folder.serverId!!, mime)
        val id = store.localId("message", folder.accountId, remote.serverId)
        // The read state comes from the server's copy, not from the MIME bytes.
        val m = SyncManager.toEntity(id, folder.accountId, remote.serverId, mime).copy(mailboxKey = folder.id, read = remote.read)
        store.updateMail { it.copy(messages = it.messages + (id to m)) }
        notifier.notifyMailChanged(folder.accountId)
        m
    }

    /** Sends [mime] from [accountId]; the server's copy lands in the sent folder. */
    suspend fun send(accountId: Long, mime: ByteArray): MessageEntity = withContext(Dispatchers.IO) {
        val remote = server.send(email(accountId), mime)
        val sent = folderOfType(accountId, Folder.TYPE_SENT)
        val id = store.localId("message", accountId, remote.serverId)
        // With no sent folder, the sent copy is stored with mailboxKey -1.
        val m = SyncManager.toEntity(id, accountId, remote.serverId, mime).copy(mailboxKey = sent?.id ?: -1, read = true)
        store.updateMail { it.copy(messages = it.messages + (id to m)) }
        notifier.notifyMailChanged(accountId)
        m
    }

    /**
     * Changes only the stored flag, with no server call.
     */
    fun markSendFailed(message: MessageEntity, failed: Boolean) {
        store.updateMessages(listOf(message.id)) { it.copy(sendFailed = failed) }
        notifier.notifyMailChanged(message.accountKey)
    }

    /** Puts [sender] in the important or other part of [accountId]'s focused inbox. */
    fun setFocusedInbox(accountId: Long, sender: String, inbox: FocusedInbox) {
        senders.write { root ->
            val account = root.optJSONObject(accountId.toString()) ?: JSONObject().also { root.put(accountId.toString(), it) }
            // The sender is lowercased here and in focusedInboxOf, so the lookup ignores case.
            account.put(sender.lowercase(), inbox.name)
        }
        notifier.notifyMailChanged(accountId)
    }

    /** A sender the user placed decides; otherwise a message marked important goes to the important part. */
    fun focusedInboxOf(m: MessageEntity): FocusedInbox {
        val chosen = senders.read { it.optJSONObject(m.accountKey.toString())?.optString(m.fromAddress.orEmpty().lowercase()) }
        // An unknown sender, or a stored name that matches no FocusedInbox entry, falls back to
        // the message's important flag.
        return FocusedInbox.entries.firstOrNull { it.name == chosen }
            ?: if (m.important) FocusedInbox.InboxImportant else FocusedInbox.InboxOther
    }

    /**
     * toSet returns a new set, so callers cannot change the stored one; an unknown conversation
     * gives an empty set.
     */
    fun ignoredTasks(conversationId: Long): Set<String> = synchronized(ignoredTasks) { ignoredTasks[conversationId].orEmpty().toSet() }

    fun ignoreTask(conversationId: Long, taskId: String) = synchronized(ignoredTasks) { ignoredTasks.getOrPut(conversationId) { mutableSetOf() } += taskId }
}
