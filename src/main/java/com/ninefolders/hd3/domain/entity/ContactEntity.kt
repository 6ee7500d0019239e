/*
 * Holds one contact's server id, display name, addresses and optional work details, which default
 * to null.
 */
package com.ninefolders.hd3.domain.entity

/** A customer contact's stored detail. */
data class ContactEntity(
    val serverId: String,
    val displayName: String?,
    val emails: List<ContactEmailEntity>,
    val company: String? = null,
    val department: String? = null,
    val jobTitle: String? = null,
)

data class ContactEmailEntity(val emailAddress: String?)
