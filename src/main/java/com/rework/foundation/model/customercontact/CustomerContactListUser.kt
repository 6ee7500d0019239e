package com.rework.foundation.model.customercontact

/** A customer contact as the duplicate check of the customer-contacts service returns it. */
data class CustomerContactListUser(
    val id: String,
    val name: String?,
    val emails: List<CustomerContactEmail>?,
    val photo: CustomerContactPhoto?,
)

data class CustomerContactEmail(val email: String?)

data class CustomerContactPhoto(val url: String?)
