package so.rework.app.ui.screens.mail.drawer

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.favorites
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.FolderView
import io.github.vinceglb.filekit.compose.PickerResultLauncher
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.column.ReorderableLazyListState
import so.rework.app.ui.theme.RendaVanTheme

/** A MutableState whose writes go to [onSet]: the folder chosen for an import goes to the drawer. */
private class ForwardingState<T>(private val onSet: (T) -> Unit, initial: T) : MutableState<T> {
    override var value: T = initial
        set(v) {
            field = v
            onSet(v)
        }

    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

@Composable
fun LazyItemScope.ItemInboxCategory(
    folderView: FolderView, searchActivate: Boolean, dragScroll: Boolean, selectedFolder: Folder?, component: NavigationMailDrawerComponent,
    closeDrawer: () -> Unit, importMessageFilePicker: PickerResultLauncher, onImportFolderSelected: (Folder) -> Unit,
) {
    val folder = folderView.folder ?: return
    FolderRow(folder, folderView, searchActivate, mapOf(folderView.account.id to true), dragScroll, selectedFolder, component, closeDrawer, importMessageFilePicker, onImportFolderSelected)
}

@Composable
fun NavigationMailDrawerDivider() = HorizontalDivider(Modifier.padding(vertical = 8.dp, horizontal = 12.dp))

@Composable
fun NavigationMailDrawerBottom() = Spacer(Modifier.height(24.dp))

@Composable
fun FavoritesHeader(multiAccount: Boolean, favoriteExpanded: Boolean, component: NavigationMailDrawerComponent) {
    Row(
        Modifier.fillMaxWidth().handMouseClickable(null) { component.updateFavoriteExpanded(!favoriteExpanded) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(Res.string.favorites), Modifier.weight(1f), style = RendaVanTheme.typography.titleSmall)
        Icon(if (favoriteExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(18.dp))
    }
}

/**
 * A favourite folder's row. A long press and drag reorders the favourites: the row swaps with the
 * row under the pointer, and the order is kept when the drag ends.
 */
@Composable
fun LazyItemScope.FavoriteItem(
    folderView: FolderView, reorderableState: ReorderableLazyListState, favorites: List<FolderView>, multiAccount: Boolean,
    searchActivate: Boolean, dragScroll: Boolean, selectedFolder: Folder?, component: NavigationMailDrawerComponent,
    closeDrawer: () -> Unit, importMessageFilePicker: PickerResultLauncher, onImportFolderSelected: (Folder) -> Unit,
) {
    val folder = folderView.folder ?: return
    val currentFavorites = rememberUpdatedState(favorites)
    Box(
        Modifier.pointerInput(folder.id) {
            var offset = 0f
            detectDragGesturesAfterLongPress(
                onDragStart = { offset = 0f },
                onDragEnd = { component.updateFavoriteOrder(currentFavorites.value) },
            ) { change, amount ->
                change.consume()
                offset += amount.y
                val items = reorderableState.listState.layoutInfo.visibleItemsInfo
                val self = items.firstOrNull { it.key == favoriteKey(folder) } ?: return@detectDragGesturesAfterLongPress
                val y = self.offset + self.size / 2 + offset
                val target = items.firstOrNull { y.toInt() in it.offset until it.offset + it.size } ?: return@detectDragGesturesAfterLongPress
                if (target.index != self.index && target.key in currentFavorites.value.map { favoriteKey(it.folder) }) {
                    offset -= (target.offset - self.offset)
                    reorderableState.move(self.index, target.index)
                }
            }
        }
    ) {
        FolderRow(folder, folderView, searchActivate, emptyMap(), dragScroll, selectedFolder, component, closeDrawer, importMessageFilePicker, onImportFolderSelected)
    }
}

/** The lazy key NavigationMailDrawer gives a favourite row. */
private fun favoriteKey(folder: Folder?): Any =
    com.ninefolders.hd3.utils.IdUtils.hashString64Bit("favorites") + (folder?.id ?: 0L)

@Composable
fun LazyItemScope.AccountHeader(folderView: FolderView, accountList: List<Account>, accountsCollapsed: Set<Long>, component: NavigationMailDrawerComponent) =
    AccountSectionItem(rememberUpdatedState(accountList), folderView, rememberUpdatedState(accountsCollapsed), component)(this)

@Composable
fun LazyItemScope.CategoryHeader(
    folderView: FolderView, folder: Folder, searchActivate: Boolean, categoryExpanded: Map<Long, Boolean>, selectedFolder: Folder?,
    component: NavigationMailDrawerComponent,
) = CategoryHeaderSectionItem(folderView, folder, searchActivate, rememberUpdatedState(categoryExpanded), rememberUpdatedState(selectedFolder), component)(this)

@Composable
fun LazyItemScope.FolderRow(
    folder: Folder, folderView: FolderView, searchActivate: Boolean, categoryExpanded: Map<Long, Boolean>, dragScroll: Boolean,
    selectedFolder: Folder?, component: NavigationMailDrawerComponent, closeDrawer: () -> Unit,
    importMessageFilePicker: PickerResultLauncher, onImportFolderSelected: (Folder) -> Unit,
) {
    val onSelected = rememberUpdatedState(onImportFolderSelected)
    val selection = remember { ForwardingState<Folder?>({ f -> f?.let { onSelected.value(it) } }, null) }
    FolderSectionItem(
        folder, folderView, searchActivate, rememberUpdatedState(categoryExpanded), remember { mutableStateOf(dragScroll) }.also { it.value = dragScroll },
        rememberUpdatedState(selectedFolder), component, closeDrawer, importMessageFilePicker, selection,
    )(this)
}
