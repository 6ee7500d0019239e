/*
 * Draws one folder row in the mail drawer's lazy list using DragDropFolderListItemView. Every user
 * action on the row, such as select, expand, create, rename, delete, empty, refresh, move,
 * favorite and drag-and-drop, is passed to NavigationMailDrawerComponent. Category folders follow
 * the per-account expansion map that CategoryHeaderSectionItem toggles, and they are indented
 * under that header. Message import is the one exception: it records the target folder in the
 * shared selectionFolder state and then opens the file picker.
 */
package so.rework.app.ui.screens.mail.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.FolderView
import io.github.vinceglb.filekit.compose.PickerResultLauncher
import so.rework.app.ui.screens.mail.drawer.component.DragDropFolderListItemView

internal class FolderSectionItem(
    private val folder: Folder,
    private val item: FolderView,
    private val searchActivate: Boolean,
    private val categoryExpanded: State<Map<Long, Boolean>>,
    private val dragScroll: MutableState<Boolean>,
    private val selection: State<Folder?>,
    private val component: NavigationMailDrawerComponent,
    private val closeDrawer: () -> Unit,
    private val importMessageFilePicker: PickerResultLauncher,
    private val selectionFolder: MutableState<Folder?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val isCategory = folder.isType(Folder.TYPE_CATEGORY)
        // A category folder draws nothing unless its account's category header is expanded. A
        // missing map entry counts as collapsed, the same as in the header row.
        if (isCategory && categoryExpanded.value[item.account.id] != true) return

        // Category folders are indented one level deeper than their tree level so they sit below
        // the category header. For example, treeLevel 1 gives an offset of 2, while a normal
        // folder at level 1 keeps 1.
        val categoryLevelOffset = if (isCategory) item.treeLevel + 1 else item.treeLevel
        // The selection highlight follows the same rule as the header: it needs a matching folder
        // id and no active search. Selecting a folder informs the component before the drawer
        // closes. For import, selectionFolder is set before launch() so that code handling the
        // picker result can read which folder the chosen files belong to.
        DragDropFolderListItemView(
            modifier = Modifier,
            account = item.account,
            folder = folder,
            favoriteEntity = item.favoriteChild,
            use24Hours = null,
            categoryLevelOffset = categoryLevelOffset,
            isDragScroll = dragScroll.value,
            path = item.fullPath,
            selected = selection.value?.id == folder.id && !searchActivate,
            onItemSelected = {
                component.onItemSelected(folder)
                closeDrawer()
            },
            onExpanded = { expanded ->
                component.onExpand(folder, expanded)
            },
            onCreateFolder = { parentFolder ->
                component.showCreateFolder(parentFolder)
            },
            onFavoriteChanged = { targetFolder, isFavorite ->
                component.updateFavorite(targetFolder, isFavorite)
            },
            onDragDrop = { destinationFolder, conversation ->
                component.dropMoveToMessage(destinationFolder, conversation)
            },
            onRename = { destinationFolder ->
                component.showRenameFolder(destinationFolder)
            },
            onDelete = { destinationFolder ->
                component.deleteFolder(destinationFolder)
            },
            onEmptyFolder = { destinationFolder ->
                component.emptyFolder(destinationFolder)
            },
            onRefresh = { destinationFolder ->
                component.refreshFolder(destinationFolder)
            },
            onMoveFolder = { destinationFolder ->
                component.moveFolder(destinationFolder)
            },
            onFolderDragDrop = { source, target ->
                component.dropMoveToFolder(source, target)
            },
            onImportMessage = { messageFolder ->
                selectionFolder.value = messageFolder
                importMessageFilePicker.launch()
            },
        )
    }
}
