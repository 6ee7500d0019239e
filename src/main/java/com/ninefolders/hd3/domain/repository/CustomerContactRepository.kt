package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.entity.ContactEntity
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.rework.foundation.model.customercontact.CustomerContactListUser
import kotlinx.coroutines.flow.StateFlow

/** A customer-contact label (category) and how many contacts carry it. */
data class CustomerContactLabel(val id: Long, val name: String, val color: Int, val count: Int)

/** Which customer contacts a list shows; [labelId] 0 means contacts with no label. */
data class CustomerContactFilter(
    val trash: Boolean = false,
    val favorites: Boolean = false,
    val labelId: Long? = null,
    val query: String? = null,
)

enum class SaveContactMode { New, Merge, Replace }

/**
 * The company's shared (customer) contacts, read page by page from the customer-contacts service
 * of the first account. A missing network shows as java.io.IOException.
 */
interface CustomerContactRepository {
    /** Changes every time an action changes the contacts (lists reload on it). */
    val version: StateFlow<Long>

    suspend fun page(filter: CustomerContactFilter, offset: Int, limit: Int): Pair<List<Contact>, Int>
    suspend fun count(filter: CustomerContactFilter): Int
    suspend fun labels(): List<CustomerContactLabel>
    suspend fun isEditable(): Boolean
    suspend fun isFavorite(serverId: String): Boolean
    suspend fun setFavorite(serverIds: Collection<String>, favorite: Boolean)

    /** Moves to the trash; contacts already in the trash are deleted for good. */
    suspend fun delete(serverIds: Collection<String>)
    suspend fun restore(serverIds: Collection<String>)
    suspend fun emptyTrash()

    suspend fun findDuplicates(contact: Contact): List<CustomerContactListUser>
    suspend fun getContactEntity(serverId: String): ContactEntity
    suspend fun save(contact: Contact, mode: SaveContactMode, targetId: String? = null): Contact
}
