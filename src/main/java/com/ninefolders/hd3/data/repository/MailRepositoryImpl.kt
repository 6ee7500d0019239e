/*
 * Serves folder, message, conversation and category queries from the in-memory MailData snapshot
 * that LocalStore holds; no method here writes the store directly. Message lists follow one path.
 * messagesOf picks the messages a folder shows, filter applies the MessageOption filters and the
 * focused-inbox choice, and group sorts newest first and bundles them into Conversation objects.
 * Methods that consult several maps copy the snapshot into a local first, so they all read one
 * version. MailActions supplies ignored tasks, focused-inbox placement and category undo.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.message.MailActions
import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.data.store.MailData
import com.ninefolders.hd3.domain.entity.CategoryEntity
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageFilterOption
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.ninefolders.hd3.domain.repository.CategoryRepository
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.FolderRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.rework.foundation.model.ai.IgnoreTaskId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Reads the mail that sync put in the store. */
class MailRepositoryImpl(
    private val store: LocalStore,
    private val mailActions: MailActions,
) : FolderRepository, MessageRepository, ConversationRepository, CategoryRepository {
    /**
     * A getter, so each access reads the latest snapshot; two accesses in one method may see
     * different data if sync replaces it in between.
     */
    private val data: MailData get() = store.mail.value

    /**
     * Emits all folders sorted by id each time the mail snapshot changes, skipping emissions whose
     * list equals the previous one.
     */
    override val folders: Flow<List<Folder>> = store.mail.map { d -> d.folders.values.sortedBy { it.id } }.distinctUntilChanged()

    override fun getFolders(accountId: Long): List<Folder> = data.folders.values.filter { it.accountId == accountId }.sortedBy { it.id }
    override fun getFolder(folderId: Long): Folder? = data.folders[folderId]
    override fun getFolderByType(accountId: Long, type: Int): Folder? =
        data.folders.values.firstOrNull { it.accountId == accountId && it.type == type }

    override fun getMessage(messageId: Long): MessageEntity? = data.messages[messageId]
    override fun getMessages(messageIds: Collection<Long>): List<MessageEntity> = messageIds.mapNotNull { data.messages[it] }

    override suspend fun findMessageByInternetMessageId(context: Any?, accountId: Long, messageId: String): MessageEntity? {
        // Brackets are stripped on both sides before comparing; e.g. input ' <abc@x> ' and stored
        // '<abc@x>' both become 'abc@x'.
        val id = messageId.trim().removePrefix("<").removeSuffix(">")
        return data.messages.values.firstOrNull { it.accountKey == accountId && it.messageId?.trim('<', '>') == id }
    }

    override fun getUnifiedIgnoreTaskIds(messageId: Long): List<IgnoreTaskId> {
        // An unknown message yields an empty list.
        val conversation = data.messages[messageId]?.conversationId ?: return emptyList()
        return mailActions.ignoredTasks(conversation).map { IgnoreTaskId(it) }
    }

    override fun getCategoriesByAccountId(accountId: Long): List<CategoryEntity> =
        data.categories.values.filter { it.accountId == accountId }.sortedBy { it.name }

    /** The messages a folder shows: its own, or for a virtual folder those it gathers. */
    private fun messagesOf(d: MailData, account: Account, folder: Folder): List<MessageEntity> {
        // A combined account or folder drops the account check, so messages of every account are
        // considered.
        val combined = account.isCombinedAccount() || folder.isCombinedAccount()
        fun inAccount(m: MessageEntity) = combined || m.accountKey == folder.accountId
        fun folderType(m: MessageEntity) = d.folders[m.mailboxKey]?.type
        // Trash and junk are excluded only in the unread and starred views; a message whose folder
        // is missing has a null type and is not excluded.
        fun hidden(m: MessageEntity) = folderType(m).let { it == Folder.TYPE_TRASH || it == Folder.TYPE_JUNK }
        // Branches are tested in order, so the unread, starred, all-inboxes and category types
        // never reach the generic type match below.
        return d.messages.values.filter { m ->
            inAccount(m) && when {
                folder.type == Folder.TYPE_UNREAD -> !m.read && !hidden(m)
                folder.type == Folder.TYPE_STARRED -> m.flagged && !hidden(m)
                folder.type == Folder.TYPE_ALL_INBOXES -> folderType(m) == Folder.TYPE_INBOX
                folder.type == Folder.TYPE_CATEGORY -> folderType(m) == Folder.TYPE_INBOX && m.categoryIds.any { d.categories[it]?.serverId == folder.serverId }
                // Other virtual folders, and any folder seen through a combined account, gather
                // messages by folder type; e.g. a combined Inbox shows every inbox message in
                // scope.
                folder.isVirtualFolder || combined -> folderType(m) == folder.type
                else -> m.mailboxKey == folder.id
            }
        }
    }

    /**
     * A message whose id is in excludedIds skips the unread, flagged and attachment tests, so it
     * stays listed even after being read. The focused-inbox filter below still applies to it. With
     * no filters, all() is true and every message passes.
     */
    private fun filter(messages: List<MessageEntity>, option: MessageOption): List<MessageEntity> = messages.filter { m ->
        m.id in option.excludedIds || option.filters.all {
            when (it) {
                MessageFilterOption.Unread -> !m.read
                MessageFilterOption.Flagged -> m.flagged
                MessageFilterOption.HasAttachment -> m.attachments.isNotEmpty()
            }
        }
    }.filter { m ->
        when (option.focusInboxOption) {
            // With no focus option every message passes; otherwise MailActions decides each
            // message's place.
            null -> true
            FocusedInbox.InboxImportant -> mailActions.focusedInboxOf(m) == FocusedInbox.InboxImportant
            FocusedInbox.InboxOther -> mailActions.focusedInboxOf(m) == FocusedInbox.InboxOther
        }
    }

    private fun group(messages: List<MessageEntity>, mailboxId: Long, option: MessageOption): List<Conversation> {
        // Sorting before grouping keeps each group newest first and orders the groups by their
        // newest message, since groupBy keeps first-seen order.
        val sorted = messages.sortedByDescending { it.timestamp }
        // Threads are keyed by account and conversation id together, so equal conversation ids in
        // two accounts stay in separate groups.
        val groups = if (option.useConversation) sorted.groupBy { it.accountKey to it.conversationId }.values.toList() else sorted.map { listOf(it) }
        return groups.map { toConversation(it, mailboxId) }
    }

    private fun toConversation(messages: List<MessageEntity>, mailboxId: Long): Conversation {
        // The first message, the newest when callers sort, supplies the conversation's id and
        // account; an empty list makes first() throw.
        val first = messages.first()
        // One message gives Single, two or more give Parent.
        val type = if (messages.size > 1) ConversationItemType.Parent else ConversationItemType.Single
        return Conversation(ConversationItemId(first.id, first.accountKey, type, first.conversationId), first.accountKey, mailboxId, messages)
    }

    override suspend fun getMessages(account: Account, folder: Folder, option: MessageOption): List<Conversation> {
        return group(filter(messagesOf(data, account, folder), option), folder.id, option)
    }

    override suspend fun getVirtualMessages(account: Account, folder: Folder, option: MessageOption): Pair<List<Conversation>, List<Long>> {
        val messages = filter(messagesOf(data, account, folder), option)
        // Also returns the distinct folder ids the filtered messages came from, in first-seen
        // order.
        return group(messages, folder.id, option) to messages.map { it.mailboxKey }.distinct()
    }

    override suspend fun getSearchMessages(account: Account, folderId: Long, query: String, option: MessageOption): List<Conversation> {
        // A message matches when every lowercase word is a substring of its joined subject, sender
        // and body; e.g. 'Re rep' matches 'Report'. A blank query gives no words, so every message
        // in scope matches.
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val scope = data.messages.values.filter { m ->
            (account.isCombinedAccount() || m.accountKey == account.id) && (folderId == -1L || m.mailboxKey == folderId)
        }
        val found = scope.filter { m ->
            val text = listOf(m.subject, m.fromAddress.orEmpty(), m.fromName.orEmpty(), m.bodyText).joinToString(" ").lowercase()
            words.all { it in text }
        }
        // Results are filed under the account's virtual search mailbox id.
        return group(filter(found, option), VirtualMailbox.getVirtualMailboxId(account.id, Folder.TYPE_SEARCH), option)
    }

    override suspend fun getConversation(account: Account, messageId: Long, mailboxId: Long, option: MessageOption): Conversation? {
        val d = data
        val message = d.messages[messageId] ?: return null
        // A mailbox id missing from the store is accepted only if it encodes a virtual mailbox,
        // and a Folder is rebuilt from its account and type; otherwise the result is null.
        val folder = d.folders[mailboxId] ?: if (VirtualMailbox.isVirtualMailboxId(mailboxId)) {
            Folder(mailboxId, VirtualMailbox.getAccountId(mailboxId), null, null, VirtualMailbox.getType(mailboxId))
        } else return null
        if (!option.useConversation) return toConversation(listOf(message), mailboxId)
        // The thread is limited to what the folder shows; e.g. in the Unread view only the
        // conversation's unread messages are returned.
        val thread = messagesOf(d, account, folder).filter { it.accountKey == message.accountKey && it.conversationId == message.conversationId }
        // When the folder shows none of the thread, the message alone is returned.
        return toConversation((thread.ifEmpty { listOf(message) }).sortedByDescending { it.timestamp }, mailboxId)
    }

    override suspend fun getSingleConversation(messageId: Long): Conversation? =
        data.messages[messageId]?.let { toConversation(listOf(it), it.mailboxKey) }

    override suspend fun isShowConfirm(messageIds: List<ConversationItemId>): Boolean {
        val d = data
        // True when any item's message lies in a trash folder; unknown messages or folders count
        // as false.
        return messageIds.any { d.folders[d.messages[it.rawId]?.mailboxKey]?.isTrash() == true }
    }

    override suspend fun undoCategories(messageIds: List<Long>) = mailActions.undoCategories(messageIds)
}
