package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.model.virtual.People
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A contacts folder of an account, as the local store keeps it. */
data class ContactFolderEntity(
    val id: Long,
    val accountId: Long,
    val serverId: String,
    val name: String,
    val count: Int,
)

/** The personal contacts of every account: synced from the account server into the store. */
interface ContactRepository {
    val contactFolders: StateFlow<List<ContactFolderEntity>>

    fun contacts(folderId: Long): Flow<List<People>>

    /** Pulls the account's contact folders and their contacts; throws MessagingException when refused. */
    suspend fun syncAccount(accountId: Long)

    /** Pulls one folder's contacts. */
    suspend fun syncFolder(accountId: Long, folderId: Long)

    /** The stored photo of the contact [id], or null. Blocking. */
    fun loadPhoto(id: Long): ByteArray?

    suspend fun createContact(folderId: Long, name: String?, emailAddress: String?, company: String?): People

    suspend fun deleteContacts(ids: Collection<Long>)
}
