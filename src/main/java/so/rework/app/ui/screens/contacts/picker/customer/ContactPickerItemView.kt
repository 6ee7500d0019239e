/*
 * Renders one row of a contact picker, made of an avatar, the contact's name and first email
 * address, and a checkbox. ContactPickerItemView derives the shown strings from the Contact, wires
 * up single and double clicks and the selected background, and passes everything to
 * ContactItemView for layout. CustomerContactItemView draws the avatar: it picks a letter color
 * from the name and address, then chooses between an AvatarImage and a letter photo. Checkbox
 * changes flow back through onCheckedChange with the new state, a name and the contact's primary
 * email.
 */
package so.rework.app.ui.screens.contacts.picker.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.missing_name

import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.contact.PictureUrl
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.platform.ColorTable

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.onDoubleClick
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.components.image.ContactPhotoUrlImage
import so.rework.app.ui.components.image.DefaultPhoto
import so.rework.app.ui.screens.contacts.list.customer.extension.displayName
import so.rework.app.ui.theme.RendaVanTheme

private var lastCheck: Long = 0
private const val MIN_TIME_BETWEEN_POPUPS_IN_MS = 20

/**
 * Selection and checked state come from the caller. The row only reports clicks, double clicks and
 * checkbox changes through the callbacks, and every click callback receives the same contact
 * instance.
 */
@Composable
fun ContactPickerItemView(
    contact: Contact,
    isSelected: Boolean,
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isChecked: Boolean = false,
    onCheckedChange: (Boolean, String, String) -> Unit = { _, _, _ -> },
    isUseAvatarPhoto: Boolean = true
) {
    // Keyed on emailList, so the value is recomputed only when that list changes. An empty list
    // gives "", which later hides the email line.
    val emailAddress = remember(contact.emailList) {
        val primaryEmail = contact.emailList.firstOrNull() as ContactField.EmailAddress?
        primaryEmail?.emailAddress.orEmpty()
    }

    // Resolved in composable scope because remember's calculation block cannot call
    // stringResource.
    val missingName = stringResource(Res.string.missing_name)

    // Keyed on both contact and missingName, so a change in the fallback text also refreshes the
    // name.
    val displayName = remember(contact, missingName) {
        contact.displayName(missingName)
    }

    // Holds contact.primaryEmail despite its name. The remember key recreates the derived state
    // whenever a different contact is passed.
    val jobPosition by remember(contact) {
        derivedStateOf { contact.primaryEmail }
    }

    // The background comes after the click handlers and before the padding applied below, so the
    // selected color fills the whole row, padding included.
    val modifier = Modifier
        .heightIn(min = 48.dp)
        .fillMaxWidth()
        .handMouseClickable {
            onClickItem.invoke(contact)
        }
        .onDoubleClick {
            onDoubleClickItem.invoke(contact)
        }
        .backgroundIf(
            isSelected,
            RendaVanTheme.colorScheme.listItemSelected,
            RendaVanTheme.colorScheme.listItemUnSelected
        )

    Row(
        modifier = modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        ContactItemView(
            modifier = Modifier.fillMaxWidth(),
            emailAddress = emailAddress,
            contact = contact,
            displayName = displayName,
            jobPosition = jobPosition,
            isChecked = isChecked,
            useAvatar = isUseAvatarPhoto,
            onCheckedChange = onCheckedChange
        )
    }
}

@Composable
private fun ContactItemView(
    modifier: Modifier,
    emailAddress: String,
    contact: Contact,
    displayName: String,
    jobPosition: String,
    isChecked: Boolean,
    useAvatar: Boolean,
    onCheckedChange: (Boolean, String, String) -> Unit,
) {
    // Cached per contact and sent with checkbox changes. It can differ from emailAddress, which
    // comes from the first entry of emailList.
    val primaryEmail = remember(contact) { contact.primaryEmail }

    Row(
        modifier = modifier.heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // A size of 32.dp gives letters of 32 × 0.4 = 12.8.sp. emailAddress is never null here, so
        // the avatar always takes the AvatarImage branch, even when the string is empty.
        CustomerContactItemView(
            modifier = Modifier.size(32.dp),
            size = 32.dp,
            emailAddress = emailAddress,
            name = contact.displayName,
            photoUrl = contact.pictureUrl,
            useAvatar = useAvatar,
        )

        // weight(1f) gives the text column the width left after the avatar, the checkbox and the
        // 16dp gaps, so a long name is ellipsized on one line instead of pushing the checkbox out.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A null name renders as the missing-name text.
            Text(
                text = displayName,
                modifier = Modifier.wrapContentSize(),
                style = RendaVanTheme.typography.labelLarge.copy(
                    color = Color(0xFF2F2F2F)
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )

            // Shown only when the first email entry had an address, so rows without email show the
            // name alone.
            if (emailAddress.isNotEmpty()) {
                Text(
                    text = emailAddress,
                    modifier = Modifier.fillMaxWidth(),
                    style = RendaVanTheme.typography.labelMedium.copy(
                        color = Color(0xFF666666),
                        fontWeight = FontWeight.W400
                    )
                )
            }
        }

        // Reports contact.displayName(""), so a nameless contact is reported as an empty string
        // rather than the missing-name text shown on screen.
        OxCheckbox(
            checked = isChecked,
            onCheckedChange = {
                onCheckedChange.invoke(it, contact.displayName(""), primaryEmail)
            },
            size = 16.dp,
            modifier = Modifier.align(Alignment.CenterVertically)
        )
    }
}

/**
 * Avatar of the given size, with shape passed to ContactPhotoUrlImage (a circle by default). The
 * block given to ContactPhotoUrlImage chooses between a letter DefaultPhoto and an AvatarImage
 * that carries the same DefaultPhoto as its own block.
 */
@Composable
@ExperimentalResourceApi
fun CustomerContactItemView(
    modifier: Modifier = Modifier,
    size: Dp,
    emailAddress: String?,
    name: String? = null,
    photoUrl: PictureUrl? = null,
    colorIdentifier: String? = null,
    useAvatar: Boolean = true,
    isLetterDefaultPhoto: Boolean = true,
    fontSize: TextUnit = 20.sp,
    shape: RoundedCornerShape = CircleShape
) {
    val density = LocalDensity.current

    // colorIdentifier, when present, overrides the name and address. A null address becomes "" so
    // that emailName still receives a string.
    val letterColorText = colorIdentifier ?: emailName(name, emailAddress ?: "")

    // Recomputed only when letterColorText changes, so the same name and address keep the same
    // color across recompositions.
    val color by remember(letterColorText) {
        mutableStateOf(Color(ColorTable.getLetterColor(letterColorText)))
    }

    // Letters are 40% of the avatar size, so 32.dp becomes 12.8.sp and 48.dp becomes 19.2.sp.
    val calculatedFontSize = remember(size) {
        (size * 0.4F).value.sp
    }

    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        ContactPhotoUrlImage(
            modifier = Modifier.matchParentSize(),
            contactPhotoUrl = photoUrl,
            shape = shape
        ) {
            // Only a null address takes this branch. An empty string goes to AvatarImage.
            if (emailAddress == null) {
                // 이름만 있고 주소가 없는 경우
                DefaultPhoto(
                    color = color,
                    name = name,
                    email = emailAddress,
                    fontSize = calculatedFontSize
                )
            } else {
                // senderMark is taken from useAvatar. The trailing block gives AvatarImage the
                // same letter photo as the branch above.
                AvatarImage(
                    person = Person(
                        name = name,
                        emailAddress = emailAddress,
                        senderMark = useAvatar
                    )
                ) {
                    DefaultPhoto(
                        color = color,
                        name = name,
                        email = emailAddress,
                        fontSize = calculatedFontSize
                    )
                }
            }
        }
    }
}
