package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactRepository

/** The named customer contact that has [email] among its addresses, or null. */
suspend fun findContactUser(customerContactRepository: CustomerContactRepository, email: String): Contact? =
    customerContactRepository.page(CustomerContactFilter(query = email), 0, 20).first.firstOrNull { contact ->
        !contact.displayName.isNullOrBlank() && contact.emailList.filterIsInstance<ContactField.EmailAddress>()
            .any { it.emailAddress.equals(email, ignoreCase = true) }
    }
