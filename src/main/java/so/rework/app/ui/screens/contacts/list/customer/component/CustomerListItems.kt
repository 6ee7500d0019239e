/*
 * Builds the parts a lazy, paged customer-contact list draws: each row's content, a row's context
 * menu, the count footer, and the error rows for a failed refresh or append. pagingItemContent
 * returns a lambda that the list calls for each index; reading the row through LazyPagingItems
 * also lets the library load more pages as the end comes near. Each menu action closes the menu
 * first and then calls the handler passed down from the list component.
 */
package so.rework.app.ui.screens.contacts.list.customer.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.add_to_favorites
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.menu_recover_contact
import app.rendavan.desktop.desktop.generated.resources.remove_from_favorites
import com.ninefolders.hd3.domain.model.virtual.Contact
import java.awt.event.MouseEvent
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem

/**
 * The right-click menu of a customer contact: favourite or unfavourite (not in the trash), and,
 * for someone who may edit shared contacts, delete and (in the trash) recover. In check mode the
 * actions still apply to the contact clicked.
 */
@Composable
fun ColumnScope.dropdownMenuContent(
    isDeleteFolder: Boolean,
    isCheckMode: Boolean,
    isEditable: Boolean,
    isFavorite: Boolean,
    onFavorite: (Contact, Boolean) -> Unit,
    contact: Contact,
    setShowContextMenu: (MouseEvent?) -> Unit,
    onDelete: (Contact) -> Unit,
    onRecovery: (Contact) -> Unit,
) {
    // Trash rows get no favourite action. The label and the new value both follow the current
    // state, so a favourite shows the remove text and passes false.
    if (!isDeleteFolder) {
        OxDropdownMenuItem(
            text = stringResource(if (isFavorite) Res.string.remove_from_favorites else Res.string.add_to_favorites),
            onClick = {
                setShowContextMenu(null)
                onFavorite(contact, !isFavorite)
            },
        )
    }
    // Only users who may edit shared contacts get these actions, and recover appears only in the
    // trash.
    if (isEditable) {
        if (isDeleteFolder) {
            OxDropdownMenuItem(
                text = stringResource(Res.string.menu_recover_contact),
                onClick = {
                    setShowContextMenu(null)
                    onRecovery(contact)
                },
            )
        }
        // Delete is offered in every folder for editors, the trash included.
        OxDropdownMenuItem(
            text = stringResource(Res.string.delete),
            onClick = {
                setShowContextMenu(null)
                onDelete(contact)
            },
        )
    }
}

/** The row content of the paged list: a contact's row, nothing for a deleted or unloaded one. */
fun pagingItemContent(
    pagingItems: LazyPagingItems<Contact>,
    deletedItemList: HashSet<String>,
    isSelected: (String) -> Boolean,
    isChecked: (String) -> Boolean,
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isCheckMode: Boolean,
    onCheckedChange: (Boolean, Contact) -> Unit,
    editable: Boolean,
    isDeleteFolder: Boolean,
    isFavoriteFolder: Boolean,
    isFavoriteItem: suspend (String) -> Boolean,
    onFavorite: (Contact, Boolean) -> Unit,
    onDelete: (Contact) -> Unit,
    onRecovery: (Contact) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val contact = pagingItems[index]
    if (contact != null && contact.serverId !in deletedItemList) {
        // A null row or an id in the deleted set draws nothing, so a deleted contact disappears at
        // once, without a reload.
        ContactListItemView(
            contact = contact,
            isSelected = isSelected(contact.serverId),
            onClickItem = onClickItem,
            onDoubleClickItem = onDoubleClickItem,
            isCheckMode = isCheckMode,
            isChecked = isChecked(contact.serverId),
            onCheckedChange = onCheckedChange,
            isEditable = editable,
            isShowContentMenu = true,
            isDeleteFolder = isDeleteFolder,
            isFavoriteFolder = isFavoriteFolder,
            isFavoriteItem = isFavoriteItem,
            onFavorite = onFavorite,
            onDelete = onDelete,
            onRecovery = onRecovery,
        )
    }
}

/** The footer under the last page: how many contacts the folder holds. */
@Composable
fun endOfListItemContent(listCount: Int) = ContactCountView(listCount)

/**
 * Shows the failure's message, or its toString when there is no message; the retry action re-runs
 * the failed load.
 */
@Composable
fun refreshErrorItem(e: LoadState.Error, pagingItems: LazyPagingItems<Contact>) =
    ErrorMessage(e.error.message ?: e.error.toString(), Modifier.fillMaxWidth()) { pagingItems.retry() }

/**
 * Same row for a failed append, the load of a following page.
 */
@Composable
fun appendErrorItem(e: LoadState.Error, pagingItems: LazyPagingItems<Contact>) =
    ErrorMessage(e.error.message ?: e.error.toString(), Modifier.fillMaxWidth()) { pagingItems.retry() }
