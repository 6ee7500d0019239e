/*
 * Renders one row of a desktop contact list: a 48 dp avatar or checkbox slot, then name and job
 * text, with click, double-click and right-press context-menu handling. ContactListItemView works
 * out the email, display name and organization text, and keeps the mouse event that opened the
 * menu as state. It wraps ContactItemView in an ExposedDropdownMenuBox so the menu anchors to the
 * row. ContactItemView decides whether the slot shows a checkbox or the avatar, which
 * CustomerContactItemView draws with a letter color taken from an identifier. The lastCheck
 * timestamp lives at file level, so every row on screen shares it.
 */
package so.rework.app.ui.screens.contacts.list.customer.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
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

import java.awt.event.MouseEvent

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.onDoubleClick
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.components.image.ContactPhotoUrlImage
import so.rework.app.ui.components.image.DefaultPhoto
import so.rework.app.ui.screens.contacts.list.component.ContactInfoText
import so.rework.app.ui.screens.contacts.list.customer.extension.displayName
import so.rework.app.ui.screens.contacts.list.customer.extension.organizationInfo
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Shared by all rows, so a secondary press on one row also suppresses popups on every other row
 * within the interval; starting at 0 lets the first press always pass.
 */
private var lastCheck = 0L
/**
 * In milliseconds; compared against System.currentTimeMillis differences in the pointer loop
 * below.
 */
private const val MIN_TIME_BETWEEN_POPUPS_IN_MS = 20

/**
 * Shows one contact row; the menu only opens when isShowContentMenu is true, and a null
 * isFavoriteItem counts as not favorite.
 */
@Composable
fun ContactListItemView(
    contact: Contact,
    isSelected: Boolean,
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isCheckMode: Boolean = false,
    isChecked: Boolean = false,
    onCheckedChange: (Boolean, Contact) -> Unit = { _, _ -> },
    isEditable: Boolean,
    isShowContentMenu: Boolean = false,
    isDeleteFolder: Boolean = false,
    isFavoriteFolder: Boolean = false,
    isFavoriteItem: (suspend (String) -> Boolean)? = { false },
    isUseAvatarPhoto: Boolean = true,
    onFavorite: (Contact, Boolean) -> Unit,
    onDelete: (Contact) -> Unit,
    onRecovery: (Contact) -> Unit,
) {
    val emailList = contact.emailList
    // Keyed on the list, so the lookup reruns only when the emails change; an empty list yields an
    // empty string rather than null.
    val emailAddress = remember(emailList) {
        (contact.emailList.firstOrNull() as ContactField.EmailAddress?)?.emailAddress ?: ""
    }

    val missingName = stringResource(Res.string.missing_name)
    // Recomputed when the contact or the localized missing-name text changes, so the fallback
    // follows a language switch.
    val name = remember(contact, missingName) {
        contact.displayName(missingName)
    }
    // Not keyed on the contact; the LaunchedEffect below sets it each time the menu opens, so a
    // stale value from a previous contact is overwritten before use.
    var isFavoriteContact by remember {
        mutableStateOf(false)
    }

    // remember keyed on contact is what limits recomputation; derivedStateOf reads no snapshot
    // state here, so it never invalidates on its own.
    val jobPosition by remember(contact) {
        derivedStateOf {
            contact.organizationInfo()
        }
    }

    // Holds the AWT event of the press that opened the menu; null means closed, and the pair gives
    // the value and its setter.
    val (showContextMenu, setShowContextMenu) = remember { mutableStateOf<MouseEvent?>(null) }

    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .fillMaxWidth()
            .pointerInput(isShowContentMenu) {
                // pointerInput is keyed on isShowContentMenu, so toggling the flag restarts this
                // loop with the new value captured; the loop otherwise runs until the row leaves
                // composition.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Any pointer event while the secondary button is held qualifies,
                        // including moves and repeats, which is why the time check follows.
                        if (isShowContentMenu && event.buttons.isSecondaryPressed) {
                            // Ignore repeated secondary presses that arrive too close together
                            val currCheck = System.currentTimeMillis()
                            // Example: an event at 1000 opens the menu and sets lastCheck to 1000;
                            // one at 1015 fails because 1000 < 995 is false. A null awtEventOrNull
                            // leaves the menu closed.
                            if (lastCheck < currCheck - MIN_TIME_BETWEEN_POPUPS_IN_MS) {
                                setShowContextMenu(event.awtEventOrNull)
                            }
                            // Updated even for suppressed events, so a stream of held-button
                            // events keeps pushing the window forward until the presses stop.
                            lastCheck = currCheck
                        }
                    }
                }
            }
            .handMouseClickable {
                onClickItem(contact)
            }
            .onDoubleClick {
                onDoubleClickItem(contact)
            }
            .backgroundIf(
                isSelected,
                RendaVanTheme.colorScheme.listItemSelected,
                RendaVanTheme.colorScheme.listItemUnSelected,
            )
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {

        // onExpandedChange only ever closes the menu, so tapping the anchor cannot open it;
        // opening happens solely through the secondary press above.
        ExposedDropdownMenuBox(
            expanded = showContextMenu != null,
            onExpandedChange = { setShowContextMenu(null) },
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            // menuAnchor ties the dropdown's position to this content inside the menu box.
            ContactItemView(
                modifier = Modifier
                    .align(Alignment.CenterVertically).menuAnchor(),
                emailAddress = emailAddress,
                contact = contact,
                displayName = name,
                jobPosition = jobPosition,
                isCheckMode = isCheckMode,
                isChecked = isChecked,
                useAvatar = isUseAvatarPhoto,
                onCheckedChange = onCheckedChange,
            )

            if (showContextMenu != null) {
                // The effect enters composition only while the menu is shown, so favorite state is
                // refreshed on every open; a favorite folder short-circuits and skips the suspend
                // lookup.
                LaunchedEffect(key1 = contact.serverId) {
                    isFavoriteContact = isFavoriteFolder || isFavoriteItem?.invoke(contact.serverId) == true
                }
                // expanded is fixed to true because visibility is already governed by the
                // enclosing null check.
                OxDropdownMenu(
                    expanded = true,
                    onDismissRequest = {
                        setShowContextMenu(null)
                    },
                    offset = DpOffset(x = 64.dp, y = (-32).dp),
                ) {
                    dropdownMenuContent(
                        isDeleteFolder,
                        isCheckMode,
                        isEditable,
                        isFavoriteContact,
                        onFavorite,
                        contact,
                        setShowContextMenu,
                        onDelete,
                        onRecovery,
                    )
                }
            }
        }
    }
}

/**
 * Lays out the 48 dp slot, a 16 dp gap, then the info text, which takes all remaining width
 * through weight(1F).
 */
@Composable
private fun ContactItemView(
    modifier: Modifier,
    emailAddress: String,
    contact: Contact,
    displayName: String,
    jobPosition: String?,
    isCheckMode: Boolean,
    isChecked: Boolean,
    useAvatar: Boolean,
    onCheckedChange: (Boolean, Contact) -> Unit = { _, _ -> },
) {
    // Attached only to the slot Box, so hovering the avatar, not the whole row, reveals the
    // checkbox.
    val checkBoundInteractionSource = remember {
        MutableInteractionSource()
    }
    val isCheckBoxHovered by checkBoundInteractionSource.collectIsHoveredAsState()

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .hoverable(checkBoundInteractionSource),
            contentAlignment = Alignment.Center,
        ) {
            // With check mode off, the checkbox appears while the pointer is over the slot and the
            // avatar returns when it leaves; in check mode the checkbox stays regardless.
            if (isCheckMode || isCheckBoxHovered) {
                OxCheckbox(
                    checked = isChecked,
                    onCheckedChange = { isOn: Boolean ->
                        onCheckedChange(isOn, contact)
                    },
                    modifier = Modifier,
                    size = 20.dp,
                )
            } else {
                // Receives the contact's displayName property, not the fallback-resolved
                // displayName argument used for the text.
                CustomerContactItemView(
                    modifier = Modifier.size(48.dp),
                    size = 48.dp,
                    emailAddress = emailAddress,
                    name = contact.displayName,
                    photoUrl = contact.pictureUrl,
                    useAvatar = useAvatar,
                )
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        ContactInfoText(
            modifier = Modifier
                .padding(end = 12.dp)
                .weight(1F)
                .align(Alignment.CenterVertically),
            name = displayName,
            jobInfo = jobPosition,
            isFavorite = contact.favorite,
        )
    }
}

/**
 * Draws a contact picture from photoUrl, an avatar, or a lettered default; size drives the letter
 * size, while the fontSize parameter is not read.
 */
@ExperimentalResourceApi
@Composable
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
    shape: RoundedCornerShape? = CircleShape,
) {
    // An explicit colorIdentifier wins; otherwise the key comes from the name and email, with a
    // null email passed as an empty string, so equal keys always give equal colors.
    val colorIndex = colorIdentifier ?: emailName(name, emailAddress ?: "")
    // Recomputed only when colorIndex changes.
    var letterColor by remember(colorIndex) {
        mutableStateOf(Color(ColorTable.getLetterColor(colorIndex)))
    }
    // Letters use 40% of the diameter: a 48 dp avatar gives 19.2 sp.
    val textSize = remember(size) {
        (size.value * 0.4f).sp
    }

    // With an email, the content is an AvatarImage whose own content is the lettered photo;
    // without one, only the lettered photo is supplied, and senderMark mirrors useAvatar.
    ContactPhotoUrlImage(modifier, photoUrl, shape) {
        if (emailAddress != null) {
            AvatarImage(
                person = Person(
                    name = name,
                    emailAddress = emailAddress,
                    senderMark = useAvatar
                ),
            ) {
                DefaultPhoto(
                    color = letterColor,
                    isGroup = true,
                    name = name,
                    email = emailAddress,
                    fontSize = textSize
                )
            }
        } else {
            DefaultPhoto(
                color = letterColor,
                isGroup = true,
                name = name,
                email = emailAddress,
                fontSize = textSize
            )
        }
    }
}
