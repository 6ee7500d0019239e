package com.ninefolders.hd3.domain.model.virtual

import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.contact.PictureUrl

/**
 * A customer (shared) contact of the company's contact list. [recent] marks a contact that was
 * added or changed lately; [labelIds] are its categories.
 */
data class Contact(
    val serverId: String,
    val displayName: String?,
    val emailList: List<ContactField>,
    val pictureUrl: PictureUrl? = null,
    val recent: Boolean = false,
    val company: String? = null,
    val department: String? = null,
    val jobTitle: String? = null,
    val phoneList: List<ContactField> = emptyList(),
    val labelIds: List<Long> = emptyList(),
    val favorite: Boolean = false,
    val deleted: Boolean = false,
) {
    /** The first email address, or "" when the contact has none. */
    val primaryEmail: String
        get() = emailList.filterIsInstance<ContactField.EmailAddress>().firstNotNullOfOrNull { it.emailAddress } ?: ""

    /** The name as entered; null when the contact has no name. */
    fun getStructuredName(): String? = displayName?.takeIf { it.isNotBlank() }
}

/**
 * A personal contact of an account's contact folder. [pictureSize] is the size of its stored
 * photo in bytes (0 when it has none).
 */
data class People(
    val id: Long,
    val accountId: Long,
    val folderId: Long,
    val serverId: String,
    val displayName: String?,
    val emails: List<PeopleEmail>?,
    val organization: PeopleOrganization?,
    val pictureSize: Long,
) {
    val primaryEmail: String? get() = emails?.firstOrNull()?.emailAddress
}

data class PeopleEmail(val emailAddress: String?)

data class PeopleOrganization(val company: String?, val department: String?, val jobTitle: String?)
