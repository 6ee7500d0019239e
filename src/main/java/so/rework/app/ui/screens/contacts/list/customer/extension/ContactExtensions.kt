package so.rework.app.ui.screens.contacts.list.customer.extension

import com.ninefolders.hd3.domain.entity.ContactEntity
import com.ninefolders.hd3.domain.model.virtual.Contact

/** The contact's name, else its first address, else [fallback]. */
fun Contact.displayName(fallback: String): String =
    getStructuredName() ?: primaryEmail.ifEmpty { fallback }

private fun joinInfo(vararg parts: String?): String? =
    parts.filterNot { it.isNullOrBlank() }.joinToString(" • ").ifEmpty { null }

/** "Job • Department • Company", leaving out what is missing; null when all are. */
fun Contact.organizationInfo(): String? = joinInfo(jobTitle, department, company)

fun ContactEntity.getSubSubject(): String? = joinInfo(jobTitle, department, company)
