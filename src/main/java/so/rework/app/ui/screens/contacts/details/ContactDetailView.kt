/*
 * Shows one contact's detail from a ContactDetailComponent's contact flow. lines() maps each of
 * the three item types into a common DetailLines record. No contact, or an item of any other type,
 * falls through to the "no contact selected" empty view. ContactDetailContent then draws an avatar
 * and name, the organization parts joined by " • ", a divider, and one line for each email and
 * then each phone.
 */
package so.rework.app.ui.screens.contacts.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.missing_name
import app.rendavan.desktop.desktop.generated.resources.no_contact_selected
import com.ninefolders.hd3.domain.model.contact.ContactField
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.contacts.details.component.HorizontalDivider
import so.rework.app.ui.screens.contacts.details.tabs.email.EmptyView
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.component.ContactListContainer
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactItem
import so.rework.app.ui.screens.contacts.list.customer.component.CustomerContactItemView
import so.rework.app.ui.screens.contacts.list.organization.OrganizationContactItem
import so.rework.app.ui.screens.contacts.list.personal.PersonalContactItem
import so.rework.app.ui.theme.RendaVanTheme

/** What the detail shows of any kind of contact. */
private data class DetailLines(val name: String?, val emails: List<String>, val phones: List<String>, val organization: List<String>, val photo: com.ninefolders.hd3.domain.model.contact.PictureUrl?)

/**
 * Only customer items carry phones and a photo; the other two types give an empty phone list and a
 * null photo. Null parts are dropped by listOfNotNull. For example, job title null, department
 * "Sales" and company "North" give ["Sales", "North"], which is shown as "Sales • North".
 */
private fun ContactItem.lines(): DetailLines? = when (this) {
    is CustomerContactItem -> DetailLines(
        contact.displayName, contact.emailList.filterIsInstance<ContactField.EmailAddress>().mapNotNull { it.emailAddress },
        contact.phoneList.filterIsInstance<ContactField.PhoneNumber>().mapNotNull { it.number },
        listOfNotNull(contact.jobTitle, contact.department, contact.company), contact.pictureUrl,
    )
    is PersonalContactItem -> DetailLines(
        contact.displayName, contact.emails.orEmpty().mapNotNull { it.emailAddress }, emptyList(),
        listOfNotNull(contact.organization?.jobTitle, contact.organization?.department, contact.organization?.company), null,
    )
    is OrganizationContactItem -> DetailLines(user.name, user.emails.map { it.address }, emptyList(), listOfNotNull(user.jobTitle, department.name), null)
    else -> null
}

/** The selected contact: photo, name, organization, addresses and phone numbers. */
@Composable
fun ContactDetailView(component: ContactDetailComponent) {
    // Collecting the StateFlow redraws the detail each time show() stores a new item, including
    // null.
    val item by component.contact.collectAsState()
    ContactListContainer(Modifier, isDetail = true) {
        // The lines are rebuilt on each recomposition, inside the container's content.
        val lines = item?.lines()
        if (lines == null) {
            EmptyView(stringResource(Res.string.no_contact_selected))
        } else {
            ContactDetailContent(lines)
        }
    }
}

@Composable
private fun ContactDetailContent(lines: DetailLines) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The avatar receives the first email, or null when there are none, together with the
            // name and the photo.
            CustomerContactItemView(modifier = Modifier.size(64.dp), size = 64.dp, emailAddress = lines.emails.firstOrNull(), name = lines.name, photoUrl = lines.photo)
            Column {
                // A null name falls back to the missing_name string resource.
                Text(lines.name ?: stringResource(Res.string.missing_name), style = RendaVanTheme.typography.titleMedium)
                if (lines.organization.isNotEmpty()) {
                    // This organization line is skipped entirely when every part was null.
                    Text(lines.organization.joinToString(" • "), style = RendaVanTheme.typography.labelMedium.copy(color = RendaVanTheme.colorScheme.secondaryText))
                }
            }
        }
        // Emails come first, then phones, each as an unlabelled line of text.
        HorizontalDivider()
        (lines.emails + lines.phones).forEach { Text(it, style = RendaVanTheme.typography.labelLarge) }
    }
}
