/*
 * Shows a modal dialog offering what to do when the contact being saved matches existing customer
 * contacts, which the caller passes in as duplicates. SharedContactsDuplicateSaveDialog is the
 * entry point and picks one of two layouts by list size. With several matches, the body offers a
 * "new contact" row plus one selectable row per match, and the only button is Cancel. With a
 * single match, the body shows that one contact, and the button area becomes a menu of New, Merge,
 * Replace and Cancel. Each layout builds its rows from DuplicateUserView and MenuItemView, and
 * every user action is handed straight back to the caller's lambdas.
 */
package so.rework.app.ui.screens.contacts.editor.sharedcontacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.duplicates_found_description
import app.rendavan.desktop.desktop.generated.resources.merge_and_replace_description
import app.rendavan.desktop.desktop.generated.resources.missing_name
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_merge
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_merge_description
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_new
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_new_description
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_replace
import app.rendavan.desktop.desktop.generated.resources.shared_contacts_replace_description
import app.rendavan.desktop.desktop.generated.resources.toolbar_add
import app.rendavan.desktop.desktop.generated.resources.toolbar_info
import app.rendavan.desktop.desktop.generated.resources.toolbar_merge
import app.rendavan.desktop.desktop.generated.resources.toolbar_replace

import com.ninefolders.hd3.domain.entity.ContactEntity
import com.ninefolders.hd3.domain.model.contact.PictureSource
import com.ninefolders.hd3.domain.model.contact.PictureUrl
import com.rework.foundation.model.customercontact.CustomerContactListUser

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.dialogs.AlertDialogContent
import so.rework.app.ui.components.dialogs.dialogMaxWidth
import so.rework.app.ui.components.dialogs.dialogMinWidth
import so.rework.app.ui.components.image.ProfileUrlImage
import so.rework.app.ui.screens.contacts.details.component.HorizontalDivider
import so.rework.app.ui.screens.contacts.list.customer.extension.getSubSubject
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Entry point for the whole dialog. The caller supplies the matches, a lookup from each list user
 * to its ContactEntity, and one callback per action; none of them runs here except through user
 * clicks. onMergeUser and onReplaceUser are reached only in the single-match layout. In the
 * multi-match layout a choice arrives only through onSelectUser, onCreateNew or onCancelRequest.
 */
@Composable
fun SharedContactsDuplicateSaveDialog(
    duplicateUsers: List<CustomerContactListUser>,
    getContactEntity: (CustomerContactListUser) -> ContactEntity,
    onCreateNew: () -> Unit,
    onSelectUser: (CustomerContactListUser) -> Unit,
    onMergeUser: (CustomerContactListUser) -> Unit,
    onReplaceUser: (CustomerContactListUser) -> Unit,
    onShowContactDetails: (CustomerContactListUser) -> Unit,
    onCancelRequest: () -> Unit,
    properties: DialogProperties = DialogProperties()
) {
    // Dismissing the dialog from outside its content, as far as the given DialogProperties allow,
    // calls the same onCancelRequest as the Cancel buttons, so the caller sees one cancel path.
    BasicAlertDialog(
        onDismissRequest = onCancelRequest,
        modifier = Modifier.sizeIn(minWidth = dialogMinWidth, maxWidth = dialogMaxWidth),
        properties = properties
    ) {
        // A size of exactly 1 takes the else branch. For example, two matches show the selectable
        // list, while one match shows the merge/replace menu for that user.
        if (duplicateUsers.size > 1) {
            SharedContactsDuplicateView(
                duplicateUsers = duplicateUsers,
                getContactEntity = getContactEntity,
                onCreateNew = onCreateNew,
                onSelectUser = onSelectUser,
                onShowContactDetails = onShowContactDetails,
                buttonContents = {
                    CancelButton(onCancelRequest = onCancelRequest)
                }
            )
        } else {
            // The caller must pass at least one user. An empty list also reaches this branch, and
            // first() throws NoSuchElementException on an empty list.
            popupDuplicateUserMenu(
                user = duplicateUsers.first(),
                getContactEntity = getContactEntity,
                onCreateNew = onCreateNew,
                onSelectUser = onSelectUser,
                onShowContactDetails = onShowContactDetails,
                buttonContents = {
                    NewAndMergeButton(
                        onCreateNew = onCreateNew,
                        onCancelRequest = onCancelRequest,
                        onMerge = { onMergeUser(duplicateUsers.first()) },
                        onReplace = { onReplaceUser(duplicateUsers.first()) }
                    )
                }
            )
        }
    }
}

/**
 * Wraps the multi-match list in the shared dialog chrome with the themed shape and background, and
 * no icon or title. The caller decides what goes in the button slot; here it is the Cancel button.
 */
@Composable
fun SharedContactsDuplicateView(
    duplicateUsers: List<CustomerContactListUser>,
    getContactEntity: (CustomerContactListUser) -> ContactEntity,
    onCreateNew: () -> Unit,
    onSelectUser: (CustomerContactListUser) -> Unit,
    onShowContactDetails: (CustomerContactListUser) -> Unit,
    buttonContents: @Composable () -> Unit
) {
    AlertDialogContent(
        buttons = buttonContents,
        contentPadding = PaddingValues(vertical = 28.dp),
        shape = RendaVanTheme.shapes.alertDialogShape,
        containerColor = RendaVanTheme.colorScheme.dialogBackground,
        tonalElevation = 0.dp,
        icon = null,
        title = {}
    ) {
        MultiDuplicateView(
            comment = stringResource(Res.string.duplicates_found_description),
            duplicateUsers = duplicateUsers,
            getContactEntity = getContactEntity,
            onCreateNew = onCreateNew,
            onSelectUser = onSelectUser,
            onShowContactDetails = onShowContactDetails
        )
    }
}

/**
 * Lays out the "create new" action, then the explanatory comment text, then one DuplicateUserView
 * per user, spaced 8.dp apart. It keeps no state of its own.
 */
@Composable
fun MultiDuplicateView(
    comment: String,
    duplicateUsers: List<CustomerContactListUser>,
    getContactEntity: (CustomerContactListUser) -> ContactEntity,
    onCreateNew: () -> Unit,
    onSelectUser: (CustomerContactListUser) -> Unit,
    onShowContactDetails: (CustomerContactListUser) -> Unit
) {
    Column(
        modifier = Modifier
            .wrapContentSize()
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Creating a new contact is offered above the matches, so it stays first no matter how
        // many users follow.
        MenuItemView(
            onSelect = onCreateNew,
            icon = painterResource(Res.drawable.toolbar_add),
            title = stringResource(Res.string.shared_contacts_new),
            description = stringResource(Res.string.shared_contacts_new_description)
        )
        Text(
            text = comment,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
            style = RendaVanTheme.typography.alertDialogText
        )

        Column {
            // getContactEntity is called during composition for each row on every recomposition of
            // this list. It is not cached here.
            duplicateUsers.forEach { user ->
                key(user.id) {
                    DuplicateUserView(
                        user = user,
                        contactEntity = getContactEntity(user),
                        onItemClick = onSelectUser,
                        onContactInfoClick = onShowContactDetails
                    )
                }
            }
        }
    }
}

/**
 * One row for a single matching contact, showing an avatar, name, optional sub-subject line, first
 * email, and an info button. Clicking the row reports the user through onItemClick, while clicking
 * the info button reports it through onContactInfoClick.
 */
@Composable
fun DuplicateUserView(
    user: CustomerContactListUser,
    contactEntity: ContactEntity,
    onItemClick: (CustomerContactListUser) -> Unit,
    onContactInfoClick: (CustomerContactListUser) -> Unit
) {
    // Padding comes after the click modifier, so the 28.dp/8.dp margin lies inside the clickable
    // area rather than outside it.
    Row(
        modifier = Modifier
            .defaultMinSize(minHeight = 40.dp)
            .fillMaxWidth()
            .handMouseClickable { onItemClick(user) }
            .padding(horizontal = 28.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar's id comes from the list user's own first email, which is null when the user
        // has no emails. The visible email below comes from the ContactEntity instead, so the two
        // can differ.
        val email = user.emails?.firstOrNull()?.email
        val name = contactEntity.displayName
        // A PictureUrl is built only when the user has a photo with a url. Otherwise picture stays
        // null and ProfileUrlImage gets no url.
        val picture = user.photo?.url?.let { url ->
            PictureUrl(
                url = url,
                source = PictureSource.Customer
            )
        }

        ProfileUrlImage(
            modifier = Modifier.size(40.dp),
            contactId = email,
            contactName = name,
            pictureUrl = picture,
            isGroup = false
        )

        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) gives the text column all width left after the 40.dp avatar, the 16.dp spacer
        // and the 48.dp info button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A null displayName falls back to the missing_name string resource.
            Text(
                text = name ?: stringResource(Res.string.missing_name),
                style = RendaVanTheme.typography.labelLarge
            )

            // The sub-subject line is left out entirely when getSubSubject returns null or an
            // empty string.
            val subSubject = contactEntity.getSubSubject()
            if (!subSubject.isNullOrEmpty()) {
                Text(
                    text = subSubject,
                    style = RendaVanTheme.typography.labelMedium.copy(
                        color = RendaVanTheme.colorScheme.secondaryText
                    )
                )
            }

            // Unlike the sub-subject, this line is always rendered, and it shows an empty string
            // when the ContactEntity has no emails.
            val emailAddress = contactEntity.emails.firstOrNull()
            Text(
                text = emailAddress?.emailAddress ?: "",
                style = RendaVanTheme.typography.labelMedium.copy(
                    color = RendaVanTheme.colorScheme.secondaryText
                )
            )
        }

        // Clipping to CircleShape before clickable makes the 48.dp touch target and its press
        // feedback circular. Being a nested clickable, a press here goes to onContactInfoClick
        // rather than the row's onItemClick.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable {
                    onContactInfoClick(user)
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(Res.drawable.toolbar_info),
                contentDescription = "contact info",
                modifier = Modifier.size(24.dp),
                tint = RendaVanTheme.colorScheme.primaryHighlight
            )
        }
    }
}

/**
 * A tappable menu row with an optional icon, a title, and an optional smaller description, all in
 * the theme's text colours.
 */
@Composable
fun MenuItemView(
    modifier: Modifier? = Modifier,
    onSelect: () -> Unit,
    icon: Painter?,
    title: String,
    description: String? = null
) {
    // modifier is nullable with a non-null default, and an explicit null falls back to a plain
    // Modifier.
    Column(
        modifier = modifier ?: Modifier
    ) {
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 48.dp)
                .fillMaxWidth()
                .handMouseClickable { onSelect() }
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With an icon, the gap before the title is 24.dp for the icon plus 16.dp of spacer,
            // which is 40.dp.
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = title,
                    modifier = Modifier.size(24.dp),
                    tint = RendaVanTheme.colorScheme.primaryText
                )
                Spacer(modifier = Modifier.width(16.dp))
            } else {
                // Without an icon, a 40.dp spacer matches that same width, so icon-less titles
                // such as Cancel line up with the other rows.
                Spacer(modifier = Modifier.width(40.dp))
            }

            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = title,
                    style = RendaVanTheme.typography.labelLarge
                )
                // Only a non-null, non-empty description adds the second line, so rows without one
                // show the title alone.
                if (!description.isNullOrEmpty()) {
                    Text(
                        text = description,
                        style = RendaVanTheme.typography.labelSmall.copy(
                            color = RendaVanTheme.colorScheme.secondaryText
                        )
                    )
                }
            }
        }
    }
}

/**
 * Single-match counterpart of SharedContactsDuplicateView. It uses the same dialog chrome, but the
 * body shows one user with the merge_and_replace_description text. The actions themselves come
 * from buttonContents, which SharedContactsDuplicateSaveDialog fills with NewAndMergeButton.
 */
@Composable
fun popupDuplicateUserMenu(
    user: CustomerContactListUser,
    getContactEntity: (CustomerContactListUser) -> ContactEntity,
    onCreateNew: () -> Unit,
    onSelectUser: (CustomerContactListUser) -> Unit,
    onShowContactDetails: (CustomerContactListUser) -> Unit,
    buttonContents: @Composable () -> Unit
) {
    AlertDialogContent(
        buttons = buttonContents,
        contentPadding = PaddingValues(vertical = 28.dp),
        shape = RendaVanTheme.shapes.alertDialogShape,
        containerColor = RendaVanTheme.colorScheme.dialogBackground,
        tonalElevation = 0.dp,
        icon = null,
        title = {}
    ) {
        // onCreateNew is accepted above but not forwarded here. In the single-match layout,
        // creating a new contact is reached through the button menu instead.
        MergeAndReplaceView(
            comment = stringResource(Res.string.merge_and_replace_description),
            user = user,
            getContactEntity = getContactEntity,
            onSelectUser = onSelectUser,
            onShowContactDetails = onShowContactDetails
        )
    }
}

/**
 * Shows the comment text above a single DuplicateUserView, using the same spacing and padding as
 * MultiDuplicateView but without the "create new" row.
 */
@Composable
fun MergeAndReplaceView(
    comment: String,
    user: CustomerContactListUser,
    getContactEntity: (CustomerContactListUser) -> ContactEntity,
    onSelectUser: (CustomerContactListUser) -> Unit,
    onShowContactDetails: (CustomerContactListUser) -> Unit
) {
    Column(
        modifier = Modifier
            .wrapContentSize()
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = comment,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
            style = RendaVanTheme.typography.alertDialogText
        )

        Column {
            DuplicateUserView(
                user = user,
                contactEntity = getContactEntity(user),
                onItemClick = onSelectUser,
                onContactInfoClick = onShowContactDetails
            )
        }
    }
}

/**
 * Menu shown in the single-match dialog's button area, with four rows separated by dividers: New,
 * Merge, Replace and Cancel, each calling its own lambda. onMerge and onReplace take no arguments,
 * so the caller binds the target user beforehand.
 */
@Composable
fun NewAndMergeButton(
    onCreateNew: () -> Unit,
    onMerge: () -> Unit,
    onReplace: () -> Unit,
    onCancelRequest: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(bottom = 8.dp)
    ) {
        MenuItemView(
            onSelect = onCreateNew,
            icon = painterResource(Res.drawable.toolbar_add),
            title = stringResource(Res.string.shared_contacts_new),
            description = stringResource(Res.string.shared_contacts_new_description)
        )

        HorizontalDivider()

        MenuItemView(
            onSelect = onMerge,
            icon = painterResource(Res.drawable.toolbar_merge),
            title = stringResource(Res.string.shared_contacts_merge),
            description = stringResource(Res.string.shared_contacts_merge_description)
        )

        HorizontalDivider()

        MenuItemView(
            onSelect = onReplace,
            icon = painterResource(Res.drawable.toolbar_replace),
            title = stringResource(Res.string.shared_contacts_replace),
            description = stringResource(Res.string.shared_contacts_replace_description)
        )

        HorizontalDivider()

        // When onCancelRequest is null, which is the default, this row still shows and is
        // clickable but does nothing.
        MenuItemView(
            onSelect = { onCancelRequest?.invoke() },
            icon = null,
            title = stringResource(Res.string.cancel)
        )
    }
}

/**
 * A full-width, single-line Cancel button used as the multi-match dialog's button area. If
 * onCancelRequest is null, the click is ignored.
 */
@Composable
fun CancelButton(onCancelRequest: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The row is at least 56.dp tall and centres its text. The text is cut to one line with an
        // ellipsis if it does not fit.
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .fillMaxWidth()
                .handMouseClickable { onCancelRequest?.invoke() }
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                .align(alignment = Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = stringResource(Res.string.cancel),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = RendaVanTheme.typography.dialogPositiveText
            )
        }
    }
}
