/*
 * Mirrors contacts from the contacts server per account. syncAccount pulls every folder of an
 * account and replaces that account's folders and people, while syncFolder replaces one folder
 * only. People are held in one map keyed by local id and folders in a StateFlow, with photo bytes
 * kept apart for loadPhoto. Each server-facing method first checks isNetworkReachable and throws
 * IOException when it returns false. Create and delete write to the server and then re-sync the
 * affected folders instead of editing memory.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.virtual.People
import com.ninefolders.hd3.domain.model.virtual.PeopleEmail
import com.ninefolders.hd3.domain.model.virtual.PeopleOrganization
import com.ninefolders.hd3.domain.repository.ContactFolderEntity
import com.ninefolders.hd3.domain.repository.ContactRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import so.rework.stub.server.ContactsServer
import java.io.IOException

/** Personal contacts pulled from the account server's contacts service; held in memory. */
class ContactRepositoryImpl(
    private val store: LocalStore,
    private val server: ContactsServer,
    private val isNetworkReachable: () -> Boolean = { true },
) : ContactRepository {
    private val _folders = MutableStateFlow<List<ContactFolderEntity>>(emptyList())
    override val contactFolders: StateFlow<List<ContactFolderEntity>> = _folders.asStateFlow()
    private val people = MutableStateFlow<Map<Long, People>>(emptyMap())
    private val photos = HashMap<Long, ByteArray>()

    // Sorted by display name, else primary email, else an empty string, ignoring case, so a person
    // with neither sorts first.
    override fun contacts(folderId: Long): Flow<List<People>> =
        people.map { all -> all.values.filter { it.folderId == folderId }.sortedBy { (it.displayName ?: it.primaryEmail ?: "").lowercase() } }

    private fun email(accountId: Long) = store.accounts.value.firstOrNull { it.id == accountId }?.emailAddress
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No account $accountId", accountId)

    private fun checkNetwork() {
        if (!isNetworkReachable()) throw IOException("The network is not reachable")
    }

    // Updates the photo cache as it converts: a person without a photo loses any cached one. The
    // organization is null only when company, department and job title are all null.
    private fun toPeople(accountId: Long, folderId: Long, p: ContactsServer.ServerPerson): People {
        val id = store.localId("contact", accountId, p.id)
        synchronized(photos) { if (p.photo != null) photos[id] = p.photo else photos.remove(id) }
        val org = if (p.company == null && p.department == null && p.jobTitle == null) null else PeopleOrganization(p.company, p.department, p.jobTitle)
        return People(id, accountId, folderId, p.id, p.name, p.emails.map { PeopleEmail(it) }, org, p.photo?.size?.toLong() ?: 0L)
    }

    override suspend fun syncAccount(accountId: Long) = withContext(Dispatchers.IO) {
        checkNetwork()
        val email = email(accountId)
        val remote = server.contactFolders(email)
        // All folders' contacts are fetched before any state changes, so a failure leaves the old
        // data in place.
        val pulled = remote.associate { f ->
            val folderId = store.localId("contactFolder", accountId, f.id)
            folderId to server.contacts(email, f.id).map { toPeople(accountId, folderId, it) }
        }
        // A folder's count is the number of contacts just pulled into it.
        val folders = remote.map { f ->
            val id = store.localId("contactFolder", accountId, f.id)
            ContactFolderEntity(id, accountId, f.id, f.name, pulled[id].orEmpty().size)
        }
        people.update { all -> all.filterValues { it.accountId != accountId } + pulled.values.flatten().associateBy { it.id } }
        _folders.update { list -> list.filter { it.accountId != accountId } + folders }
    }

    override suspend fun syncFolder(accountId: Long, folderId: Long) = withContext(Dispatchers.IO) {
        checkNetwork()
        // A folder not held in memory falls back to a full sync of the account.
        val folder = _folders.value.firstOrNull { it.id == folderId && it.accountId == accountId }
            ?: return@withContext syncAccount(accountId)
        val list = server.contacts(email(accountId), folder.serverId).map { toPeople(accountId, folderId, it) }
        people.update { all -> all.filterValues { it.folderId != folderId } + list.associateBy { it.id } }
        _folders.update { folders -> folders.map { if (it.id == folderId) it.copy(count = list.size) else it } }
    }

    override fun loadPhoto(id: Long): ByteArray? = synchronized(photos) { photos[id] }

    override suspend fun createContact(folderId: Long, name: String?, emailAddress: String?, company: String?): People = withContext(Dispatchers.IO) {
        checkNetwork()
        val folder = _folders.value.firstOrNull { it.id == folderId }
            ?: throw MessagingException(MessagingException.NOT_FOUND, "No folder $folderId", folderId)
        server.createContact(email(folder.accountId), folder.serverId, name, emailAddress, company)
        syncFolder(folder.accountId, folderId)
        // The new contact is found after the re-sync by folder and name, taking the last match;
        // with no match, last throws NoSuchElementException.
        people.value.values.last { it.folderId == folderId && it.displayName == name }
    }

    override suspend fun deleteContacts(ids: Collection<Long>) = withContext(Dispatchers.IO) {
        checkNetwork()
        val targets = ids.mapNotNull { people.value[it] }
        // Unknown ids are skipped, and deletes are sent in one batch per account. Each affected
        // folder is then re-synced once.
        targets.groupBy { it.accountId }.forEach { (accountId, list) -> server.deleteContacts(email(accountId), list.map { it.serverId }) }
        targets.map { it.accountId to it.folderId }.distinct().forEach { (accountId, folderId) -> syncFolder(accountId, folderId) }
    }
}
