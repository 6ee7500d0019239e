/*
 * Renders one row of the personal contact list: a clickable row, tinted when selected, holding a
 * circular photo or lettered placeholder beside the display name and an optional organization
 * line. PersonalContactListItemView works out the first email address and the organization line,
 * then passes them to ContactItemView, which picks a letter color and lays out the texts.
 * PersonalContactImageView loads photo bytes off the main thread through the component, and shows
 * the placeholder while no bytes are held. getSubSubject joins organization fields, and filterTag
 * shortens a leading bracketed tag.
 */
package so.rework.app.ui.screens.contacts.list.personal.component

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.PlatformContext
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size

import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.virtual.People
import com.ninefolders.hd3.domain.platform.ColorTable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.image.DefaultPhoto
import so.rework.app.ui.screens.contacts.list.personal.PersonalContactListComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Selection is owned by the caller: isSelected only switches the background color, and a click
 * reports through onItemSelected.
 */
@Composable
fun PersonalContactListItemView(
    component: PersonalContactListComponent,
    contact: People,
    isSelected: Boolean,
    fontSize: TextUnit = 20.sp,
    onItemSelected: () -> Unit,
) {
    val name = remember(contact) {
        contact.primaryEmail
    }

    // Keyed on the emails list, so it is recomputed only when that list changes; with no emails it
    // yields an empty string.
    val email = remember(contact.emails) {
        contact.emails?.firstOrNull()?.emailAddress ?: ""
    }

    // Keyed on organization alone; a contact without one yields an empty string, which hides the
    // second text line.
    val subSubject = remember(contact.organization) {
        getSubSubject(contact)
    }

    // Remembering the wrapper keeps the same lambda across recompositions until onItemSelected
    // itself changes.
    val onClick = remember(onItemSelected) {
        { onItemSelected() }
    }

    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .fillMaxWidth()
            .handMouseClickable(onClick = onClick)
            .backgroundIf(
                isSelected,
                RendaVanTheme.colorScheme.listItemSelected,
                RendaVanTheme.colorScheme.listItemUnSelected
            )
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The outer row aligns children to the top, so this modifier centers the contact content
        // vertically inside the row's 48dp minimum height.
        ContactItemView(
            modifier = Modifier.align(Alignment.CenterVertically),
            contact = contact,
            emailAddress = email,
            subject = subSubject,
            component = component,
            fontSize = fontSize,
        )
    }
}

@Composable
private fun ContactItemView(
    modifier: Modifier,
    contact: People,
    emailAddress: String?,
    subject: String?,
    component: PersonalContactListComponent,
    fontSize: TextUnit,
) {
    Row(
        modifier = modifier.heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The letter color comes from the name-and-email text and is remembered per text, so one
        // contact keeps the same placeholder color across recompositions.
        val letterColorText = emailName(contact.displayName, emailAddress ?: "")
        val color by remember(letterColorText) {
            mutableStateOf(Color(ColorTable.getLetterColor(letterColorText)))
        }

        // loadProfilePhoto returns null without calling the component when pictureSize is zero or
        // less, so those contacts always show the lettered placeholder.
        PersonalContactImageView(
            modifier = Modifier.size(48.dp),
            id = contact.id,
            photoSize = contact.pictureSize,
            loadProfilePhoto = {
                if (contact.pictureSize > 0) {
                    component.loadContactPhoto(it)
                } else null
            },
            placeholderComposable = {
                var size by remember {
                    // Size is never reassigned here, so the placeholder letter is 48 × 0.4 =
                    // 19.2sp.
                    mutableStateOf(48.dp)
                }
                val calculatedFontSize = remember(size) { (size.value * 0.4f).sp }

                DefaultPhoto(
                    color = color,
                    name = contact.displayName,
                    email = emailAddress,
                    fontSize = calculatedFontSize
                )
            }
        )

        // Weight 1 gives the texts all width left after the 48dp photo and the 16dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The name stays on one line and is ellipsized when too long; a null display name
            // shows as empty text.
            Text(
                text = contact.displayName ?: "",
                modifier = Modifier.wrapContentSize(),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RendaVanTheme.typography.labelLarge.copy(
                    color = Color(0xFF2F2F2F)
                ),
            )

            if (!subject.isNullOrEmpty()) {
                Text(
                    text = subject,
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = RendaVanTheme.typography.labelMedium.copy(
                        color = Color(0xFF666666),
                        fontWeight = FontWeight.W400
                    ),
                )
            }
        }
    }
}

@Composable
fun PersonalContactImageView(
    modifier: Modifier = Modifier,
    id: Long,
    shape: RoundedCornerShape = CircleShape,
    photoSize: Long,
    loadProfilePhoto: (Long) -> ByteArray?,
    placeholderComposable: @Composable () -> Unit,
) {
    var photoBlob by remember { mutableStateOf<ByteArray?>(null) }

    // Loading runs on the IO dispatcher and runs again only when id or photoSize changes; the
    // result is written back into photoBlob, which switches the box from placeholder to image.
    LaunchedEffect(id, photoSize) {
        withContext(Dispatchers.IO) {
            photoBlob = loadProfilePhoto(id)
        }
    }

    Box(
        modifier = modifier
            .clip(shape), contentAlignment = Alignment.TopStart
    ) {
        if (photoBlob == null) {
            placeholderComposable()
        } else {
            // The memory cache key includes photoSize, so a contact whose picture size changes
            // gets a new cache entry instead of the old image.
            AsyncImage(
                model = ImageRequest.Builder(PlatformContext.INSTANCE)
                    .data(photoBlob)
                    .size(Size.ORIGINAL)
                    .memoryCacheKey("contact-$id-$photoSize")
                    .crossfade(true)
                    .build(),
                contentDescription = "Personal Contact Photo",
                modifier = Modifier.matchParentSize(),
                onState = { state ->
                    if (state is AsyncImagePainter.State.Error || state is AsyncImagePainter.State.Empty) {
                        // Clearing the bytes on an error or empty state puts the placeholder back;
                        // loading is not retried until id or photoSize changes.
                        photoBlob = null
                    }
                },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Parts are joined with " • " and empty ones are skipped, e.g. job title "Lead", no department,
 * company "Sales" gives "Lead • Sales".
 */
private fun getSubSubject(people: People): String {
    val organization = people.organization ?: return ""
    val subject = StringBuilder()
    organization.jobTitle?.let { subject.append(it) }
    if (!organization.department.isNullOrEmpty()) {
        if (subject.isNotEmpty()) {
            subject.append(" • ")
        }
        subject.append(organization.department)
    }
    if (!organization.company.isNullOrEmpty()) {
        if (subject.isNotEmpty()) {
            subject.append(" • ")
        }
        subject.append(organization.company)
    }
    return filterTag(subject.toString())
}

// Shortens a leading "[tag]" to its first 7 characters followed by "...".
private fun filterTag(subject: String): String {
    // When no ']' exists indexOf returns -1, so the text is returned unchanged. Example:
    // "[Internal] Lead" becomes "[Interna...] Lead", and "[HR] Lead" becomes "[HR...] Lead",
    // because "..." is added even to short tags.
    if (subject.isNotEmpty() && subject[0] == '[') {
        val endIndex = subject.indexOf(']')
        if (endIndex > 0) {
            return "[" + subject.substring(1, endIndex).take(7) + "...]" + subject.substring(endIndex + 1)
        }
    }
    return subject
}
