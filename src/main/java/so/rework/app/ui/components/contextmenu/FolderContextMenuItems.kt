/*
 * Builds the context-menu element list for a mail folder, choosing entries from the folder's type
 * flags, the account kind and whether the menu is opened from a favorites view. Folders of the
 * combined account take a short path with only empty and sync entries. Other folders get create,
 * delete, empty, rename, move, import, favorite and sync entries in a fixed order, with separators
 * placed between groups. Each entry's onClick calls back with the same folder, so the caller owns
 * every action and this function only resolves strings and assembles the list.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.runtime.Composable

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.add_to_favorites
import app.rendavan.desktop.desktop.generated.resources.create_new_subfolder
import app.rendavan.desktop.desktop.generated.resources.create_new_sublabel
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.empty_folder
import app.rendavan.desktop.desktop.generated.resources.import_messages
import app.rendavan.desktop.desktop.generated.resources.menu_sync
import app.rendavan.desktop.desktop.generated.resources.move_folder
import app.rendavan.desktop.desktop.generated.resources.remove_from_favorites
import app.rendavan.desktop.desktop.generated.resources.rename

import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.model.FavoriteType

/**
 * Must run during composition because each label comes from stringResource; isFavoriteType is
 * compared by identity with FavoriteType.None, so a null argument fails that check and hides
 * create, rename and move just like any favorite type.
 */
@Composable
fun folderContextMenuItems(
    isFavoriteType: FavoriteType? = FavoriteType.None,
    account: Account,
    folder: Folder,
    onCreateSubFolder: (Folder) -> Unit,
    onRename: (Folder) -> Unit,
    onFavorite: (Folder, Boolean) -> Unit,
    onDelete: (Folder) -> Unit,
    onEmpty: (Folder) -> Unit,
    onRefresh: (Folder) -> Unit,
    onMove: (Folder) -> Unit,
    onImportMessages: (Folder) -> Unit
): List<OxContextMenuElement> {
    // The combined-account path returns early with no separators: at most an empty entry for trash
    // or spam and a sync entry.
    if (folder.isCombinedAccount()) {
        val menuItems: MutableList<OxContextMenuElement> = mutableListOf<OxContextMenuElement>()
        if (folder.isTrash() || folder.isSpam()) {
            menuItems.add(
                OxContextMenuElement.ContextTextEntry(
                    text = stringResource(Res.string.empty_folder),
                    onClick = { onEmpty(folder) }
                )
            )
        }
        // Sync is offered unless the folder is the outbox, a draft folder that is not syncable, or
        // the unread or starred folder.
        if (!folder.isOutbox() && (!folder.isDraft() || folder.isSyncableDrafts()) && !folder.isUnread() && !folder.isStarred()) {
            menuItems.add(
                OxContextMenuElement.ContextTextEntry(
                    text = stringResource(Res.string.menu_sync),
                    onClick = { onRefresh(folder) }
                )
            )
        }
        return menuItems
    }
    val menuItems: MutableList<OxContextMenuElement> = mutableListOf<OxContextMenuElement>()
    // Subfolder creation needs the plain folder tree view and is never offered for outbox or
    // trash; on Gmail it is also limited to non-system labels and is labelled as a sublabel.
    if (isFavoriteType === FavoriteType.None && !folder.isOutbox() && !folder.isTrash()) {
        if (!folder.isGmail() || (!folder.isSystemFolder() && !folder.isGmailSystemFolder())) {
            menuItems.add(
                OxContextMenuElement.ContextTextEntry(
                    text = if (folder.isGmail()) stringResource(Res.string.create_new_sublabel) else stringResource(Res.string.create_new_subfolder),
                    onClick = { onCreateSubFolder(folder) }
                )
            )
            // This separator closes the create group whether or not any later entries follow it.
            menuItems.add(OxContextMenuElement.ContextSeparator)
        }
    }
    // Delete, rename and move are all limited to folders that are neither system nor Gmail system
    // folders; rename and move are also hidden in favorites views.
    if (!folder.isSystemFolder() && !folder.isGmailSystemFolder()) {
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.delete),
                onClick = { onDelete(folder) }
            )
        )
    }
    if (folder.isTrash() || folder.isSpam()) {
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.empty_folder),
                onClick = { onEmpty(folder) }
            )
        )
    }
    if (isFavoriteType === FavoriteType.None && !folder.isSystemFolder() && !folder.isGmailSystemFolder()) {
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.rename),
                onClick = { onRename(folder) }
            )
        )
    }
    if (isFavoriteType === FavoriteType.None && !folder.isSystemFolder() && !folder.isGmailSystemFolder()) {
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.move_folder),
                onClick = { onMove(folder) }
            )
        )
    }
    // Set only when the favorite group has run, telling the sync step that a separator already
    // starts its group.
    var separator = false
    if (account.isImap() && folder.canImportMessages()) {
        // Adds a separator only after a real entry, so the list never starts with one and never
        // has two in a row at this point.
        if (menuItems.isNotEmpty() && menuItems.last() !is OxContextMenuElement.ContextSeparator) {
            menuItems.add(OxContextMenuElement.ContextSeparator)
        }
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.import_messages),
                onClick = { onImportMessages(folder) }
            )
        )
    }
    if (!folder.isUnread() && !folder.isStarred()) {
        if (menuItems.isNotEmpty() && menuItems.last() !is OxContextMenuElement.ContextSeparator) {
            menuItems.add(OxContextMenuElement.ContextSeparator)
        }
        separator = true
        // A favorites value of exactly 1 counts as favorited; any other value offers adding
        // instead.
        if (folder.favorites == 1) {
            menuItems.add(
                OxContextMenuElement.ContextTextEntry(
                    text = stringResource(Res.string.remove_from_favorites),
                    onClick = { onFavorite(folder, false) }
                )
            )
        } else {
            menuItems.add(
                OxContextMenuElement.ContextTextEntry(
                    text = stringResource(Res.string.add_to_favorites),
                    onClick = { onFavorite(folder, true) }
                )
            )
        }
    }
    // Example: a non-Gmail, non-system IMAP folder that cannot import, opened outside favorites
    // and not unread, starred, outbox or draft, yields create subfolder, separator, delete,
    // rename, move, separator, add to favorites, sync; the flag set after the favorite group stops
    // a third separator here.
    if (!folder.isOutbox() && (!folder.isDraft() || folder.isSyncableDrafts())) {
        if (!separator && menuItems.isNotEmpty()) {
            menuItems.add(OxContextMenuElement.ContextSeparator)
        }
        menuItems.add(
            OxContextMenuElement.ContextTextEntry(
                text = stringResource(Res.string.menu_sync),
                onClick = { onRefresh(folder) }
            )
        )
    }
    // The returned list is built fresh on each call and may be empty when no condition matches.
    return menuItems
}
