package com.ninefolders.hd3.domain.model.contact

/** One field of a contact's detail. */
sealed class ContactField {
    data class EmailAddress(val emailAddress: String?, val type: String? = null) : ContactField()
    data class PhoneNumber(val number: String?, val type: String? = null) : ContactField()
}

/** Where a contact picture comes from. */
enum class PictureSource { Customer, Organization, Gravatar }

/** A contact picture on a server (or a local file url). */
data class PictureUrl(val url: String, val source: PictureSource = PictureSource.Customer)
