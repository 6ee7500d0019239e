package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.entity.CategoryEntity
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.rework.foundation.model.ai.IgnoreTaskId
import kotlinx.coroutines.flow.Flow

interface FolderRepository {
    /** Emits the folders of every account each time they change. */
    val folders: Flow<List<Folder>>
    fun getFolders(accountId: Long): List<Folder>
    fun getFolder(folderId: Long): Folder?
    /** The folder of [type] (see Folder's type numbers) in [accountId]. */
    fun getFolderByType(accountId: Long, type: Int): Folder?
}

interface MessageRepository {
    fun getMessage(messageId: Long): MessageEntity?
    fun getMessages(messageIds: Collection<Long>): List<MessageEntity>
    suspend fun findMessageByInternetMessageId(context: Any?, accountId: Long, messageId: String): MessageEntity?
    /** AI tasks the user chose to ignore in the conversation of [messageId]. */
    fun getUnifiedIgnoreTaskIds(messageId: Long): List<IgnoreTaskId>
}

interface ConversationRepository {
    /** The conversations in [folder] of [account] (or of every account for the combined one), newest first. */
    suspend fun getMessages(account: Account, folder: Folder, option: MessageOption): List<Conversation>
    /** For a virtual folder: its conversations and the ids of the real folders they come from. */
    suspend fun getVirtualMessages(account: Account, folder: Folder, option: MessageOption): Pair<List<Conversation>, List<Long>>
    /** Conversations in [folderId] (any folder when -1) whose subject, sender or text hold every word of [query]. */
    suspend fun getSearchMessages(account: Account, folderId: Long, query: String, option: MessageOption): List<Conversation>
    /** The conversation that holds [messageId], limited to the folder [mailboxId] (a virtual one too). */
    suspend fun getConversation(account: Account, messageId: Long, mailboxId: Long, option: MessageOption): Conversation?
    /** The one message [messageId] as a conversation of its own. */
    suspend fun getSingleConversation(messageId: Long): Conversation?
    fun getMessage(messageId: Long): MessageEntity?
    /** Whether deleting these asks first: it does when any of them is already in the trash (it is then gone for good). */
    suspend fun isShowConfirm(messageIds: List<ConversationItemId>): Boolean
    /** Gives the messages back the categories they had before the last change. */
    suspend fun undoCategories(messageIds: List<Long>)
}

interface CategoryRepository {
    fun getCategoriesByAccountId(accountId: Long): List<CategoryEntity>
}

/** What the organization's administrator turned on. */
data class Provision(val enableSignatureAi: Boolean)

interface WorkspaceRepository {
    val provision: Provision?
}
