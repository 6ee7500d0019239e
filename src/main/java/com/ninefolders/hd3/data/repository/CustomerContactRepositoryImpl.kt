/*
 * Maps the customer-contact screen's requests onto ContactsServer calls made with the first
 * account's email address. Every read goes through call, which moves to Dispatchers.IO, checks
 * reachability and resolves the address before running its block. Methods that change data go
 * through change instead, which wraps call and raises version after a successful call so observers
 * can reload. Server records become Contact through toContact, whose favorite flag comes from a
 * separate favorites query, so page and save each make a second server call for it.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ContactEmailEntity
import com.ninefolders.hd3.domain.entity.ContactEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.contact.PictureSource
import com.ninefolders.hd3.domain.model.contact.PictureUrl
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactLabel
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import com.ninefolders.hd3.domain.repository.SaveContactMode
import com.rework.foundation.model.customercontact.CustomerContactEmail
import com.rework.foundation.model.customercontact.CustomerContactListUser
import com.rework.foundation.model.customercontact.CustomerContactPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import so.rework.stub.server.ContactsServer
import java.io.IOException

/** The company's shared contacts, asked of the contacts service of the first account. */
class CustomerContactRepositoryImpl(
    private val accounts: StateFlow<List<AccountEntity>>,
    private val server: ContactsServer,
    private val isNetworkReachable: () -> Boolean = { true },
) : CustomerContactRepository {
    // Counts completed changes: starts at 0 and only change raises it, by one per call that
    // returns normally.
    private val _version = MutableStateFlow(0L)
    override val version: StateFlow<Long> = _version.asStateFlow()

    /** Runs [block] with the company account's address, off the main thread. */
    private suspend fun <T> call(block: (String) -> T): T = withContext(Dispatchers.IO) {
        // Reachability is checked before the account, so with no network an IOException is thrown
        // even when no account exists.
        if (!isNetworkReachable()) throw IOException("The network is not reachable")
        // Only the first account in the list is used; with an empty list a MessagingException with
        // AUTHENTICATION_FAILED is thrown and block never runs.
        val email = accounts.value.firstOrNull()?.emailAddress
            ?: throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "No account")
        block(email)
    }

    // The version is raised only after block returns; if block throws, also is not reached and
    // version keeps its value.
    private suspend fun <T> change(block: (String) -> T): T = call(block).also { _version.value++ }

    // The server record carries no favorite flag: it is true only when the id is in the favorites
    // set passed in, which each caller fetches separately.
    private fun ContactsServer.ServerCustomerContact.toContact(favorites: Set<String>) = Contact(
        serverId = id, displayName = name, emailList = emails.map { ContactField.EmailAddress(it) },
        pictureUrl = photoUrl?.let { PictureUrl(it, PictureSource.Customer) }, recent = recent, company = company,
        department = department, jobTitle = jobTitle, phoneList = phones.map { ContactField.PhoneNumber(it) },
        labelIds = labels, favorite = id in favorites, deleted = deleted,
    )

    // Fields are passed by position in the order trash, favorites, labelId, query, so that order
    // must match CustomerQuery's constructor.
    private fun CustomerContactFilter.toQuery() = ContactsServer.CustomerQuery(trash, favorites, labelId, query)

    // The second value is the total the server reports for the filter, not the size of this page,
    // so a caller can tell whether more pages follow.
    override suspend fun page(filter: CustomerContactFilter, offset: Int, limit: Int): Pair<List<Contact>, Int> = call { email ->
        val page = server.customerContacts(email, filter.toQuery(), offset, limit)
        // Favorites are fetched once per page, after the contacts, so each item's flag is a set
        // lookup rather than another server call.
        val favorites = server.favorites(email)
        page.items.map { it.toContact(favorites) } to page.total
    }

    override suspend fun count(filter: CustomerContactFilter): Int = call { server.customerCount(it, filter.toQuery()) }

    override suspend fun labels(): List<CustomerContactLabel> = call { email ->
        server.labels(email).map { CustomerContactLabel(it.id, it.name, it.color, server.customerCount(email, ContactsServer.CustomerQuery(labelId = it.id))) }
    }

    override suspend fun isEditable(): Boolean = call { server.isEditor(it) }

    // Fetches the whole favorites set and tests membership in it.
    override suspend fun isFavorite(serverId: String): Boolean = call { serverId in server.favorites(it) }

    // Goes through change, so version rises after a successful update.
    override suspend fun setFavorite(serverIds: Collection<String>, favorite: Boolean) = change { server.setFavorite(it, serverIds, favorite) }

    override suspend fun delete(serverIds: Collection<String>) {
        change { server.deleteCustomers(it, serverIds) }
    }

    override suspend fun restore(serverIds: Collection<String>) = change { server.restoreCustomers(it, serverIds) }

    override suspend fun emptyTrash() {
        change { server.emptyTrash(it) }
    }

    override suspend fun findDuplicates(contact: Contact): List<CustomerContactListUser> = call { email ->
        val emails = contact.emailList.filterIsInstance<ContactField.EmailAddress>().mapNotNull { it.emailAddress }
        server.findDuplicates(email, contact.displayName, emails).map { c ->
            CustomerContactListUser(c.id, c.name, c.emails.map { CustomerContactEmail(it) }, c.photoUrl?.let { CustomerContactPhoto(it) })
        }
    }

    override suspend fun getContactEntity(serverId: String): ContactEntity = call { email ->
        val c = server.customerContact(email, serverId)
        ContactEntity(c.id, c.name, c.emails.map { ContactEmailEntity(it) }, c.company, c.department, c.jobTitle)
    }

    // Builds the server record with deleted false and recent true, whatever the input says. The
    // mode is mapped by enum name, so valueOf throws IllegalArgumentException for a
    // SaveContactMode with no same-named SaveMode.
    override suspend fun save(contact: Contact, mode: SaveContactMode, targetId: String?): Contact = change { email ->
        val c = ContactsServer.ServerCustomerContact(
            contact.serverId, contact.displayName, contact.emailList.filterIsInstance<ContactField.EmailAddress>().mapNotNull { it.emailAddress },
            contact.phoneList.filterIsInstance<ContactField.PhoneNumber>().mapNotNull { it.number }, contact.company,
            contact.department, contact.jobTitle, contact.pictureUrl?.url, contact.labelIds, deleted = false, recent = true,
        )
        // The record the server returns is converted with a freshly fetched favorites set, so the
        // result's favorite flag follows the server, not the input contact.
        server.saveCustomer(email, c, ContactsServer.SaveMode.valueOf(mode.name), targetId).toContact(server.favorites(email))
    }
}
