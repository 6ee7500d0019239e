/*
 * Draws one organization member as a clickable row. It shows an avatar, the name, an optional
 * subtitle and, in picker mode, a checkbox. Selection colouring and the click go to the caller
 * through isSelected and onClick. The checkbox reports (checked, name, email) through
 * onCheckedChange.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.screens.contacts.list.customer.component.CustomerContactItemView
import so.rework.app.ui.theme.RendaVanTheme

/** A member row of the organization chart, indented under its department. */
@Composable
fun OrganizationUserView(
    user: OrganizationUser,
    department: OrganizationDepartmentWithMetaData,
    isSelected: Boolean,
    onClick: (OrganizationUser, OrganizationDepartmentWithMetaData) -> Unit,
    widthFetcher: () -> Int,
    isPickerMode: Boolean,
    isChecked: Boolean,
    onCheckedChange: (Boolean, String, String) -> Unit,
    checkable: Boolean = true,
) {
    // The first email address is used for the avatar, the subtitle and the checkbox; it is empty
    // when the user has none.
    val email = user.emails.firstOrNull()?.address.orEmpty()
    // The start padding grows with widthFetcher(). It is 16dp + 10dp × (value + 1), so a value of
    // 2 gives 46dp and a value of 0 gives 26dp.
    Row(
        modifier = Modifier.heightIn(min = 48.dp).fillMaxWidth()
            .handMouseClickable { onClick(user, department) }
            .backgroundIf(isSelected, RendaVanTheme.colorScheme.listItemSelected, RendaVanTheme.colorScheme.listItemUnSelected)
            .padding(start = 16.dp + 10.dp * (widthFetcher() + 1), top = 4.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CustomerContactItemView(modifier = Modifier.size(32.dp), size = 32.dp, emailAddress = email, name = user.name)
        Column(Modifier.weight(1f)) {
            Text(user.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = RendaVanTheme.typography.labelLarge)
            // The job title and email are joined with " • ". A null title and "a@x" give "a@x",
            // and when both are missing the string is empty, so no second line is drawn.
            val subtitle = listOfNotNull(user.jobTitle, email.ifEmpty { null }).joinToString(" • ")
            if (subtitle.isNotEmpty()) {
                Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = RendaVanTheme.typography.labelMedium.copy(color = RendaVanTheme.colorScheme.secondaryText))
            }
        }
        if (isPickerMode) {
            Spacer(Modifier.width(4.dp))
            // The checkbox is disabled when the caller passes checkable = false or the user has no
            // email, since the email is the key passed on.
            OxCheckbox(
                checked = isChecked,
                onCheckedChange = { onCheckedChange(it, user.name.orEmpty(), email) },
                enabled = checkable && email.isNotEmpty(),
                size = 16.dp,
            )
        }
    }
}
