package so.rework.app.ui.screens.mail.folder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.displayName

/** What a picker tab lists: folders whose name holds the typed text, all, the favourites, the recent targets. */
sealed interface TabMenuConfig {
    data object SearchConfig : TabMenuConfig
    data object AllConfig : TabMenuConfig
    data object FavoritesConfig : TabMenuConfig
    data object RecentConfig : TabMenuConfig
}

/** Folders picked as move targets this run, newest first. */
object RecentFolders {
    private val ids = ArrayDeque<Long>()

    @Synchronized fun add(id: Long) {
        ids.remove(id)
        ids.addFirst(id)
        while (ids.size > 10) ids.removeLast()
    }

    @Synchronized fun get(): List<Long> = ids.toList()
}

/** A move of conversations [ids] out of [currentFolderId], asked with [title]. */
data class MoveRequest(
    val title: String,
    val folders: List<Folder>,
    val favorites: Set<Long>,
    val ids: List<com.ninefolders.hd3.domain.model.virtual.ConversationItemId>,
    val clearSelection: Boolean,
    val currentFolderId: Long,
)

/** The list's "move to folder" dialog: [showMove] opens it, a picked folder runs [onMove]. */
class MoveDialogComponent(private val onMove: suspend (MoveRequest, Folder) -> Unit) {
    private val _request = MutableStateFlow<MoveRequest?>(null)
    val request: StateFlow<MoveRequest?> = _request.asStateFlow()

    /** Offers [account]'s folders (but [folder] itself and the virtual ones) as targets. */
    fun showMove(
        title: String,
        account: com.ninefolders.hd3.domain.model.virtual.Account,
        folder: Folder,
        ids: List<com.ninefolders.hd3.domain.model.virtual.ConversationItemId>,
        clearSelection: Boolean,
        currentFolderId: Long,
    ) {
        val accountId = ids.firstOrNull()?.accountId ?: account.id
        val folders = so.rework.app.data.ServiceLocator.folderRepository.getFolders(accountId)
            .filter { it.id != folder.id && !it.isVirtualFolder && !it.isOutbox() }
        _request.value = MoveRequest(title, folders, emptySet(), ids, clearSelection, currentFolderId)
    }

    suspend fun pick(folder: Folder) {
        val request = _request.value ?: return
        _request.value = null
        RecentFolders.add(folder.id)
        onMove(request, folder)
    }

    fun dismiss() {
        _request.value = null
    }
}

/** A dialog to pick one of [folders] through the picker tabs. */
@Composable
fun FolderPickerDialog(title: String, folders: List<Folder>, favorites: Set<Long>, onPick: (Folder) -> Unit, onDismiss: () -> Unit) {
    var tab by remember { mutableStateOf(PickerTabItem.All) }
    var query by remember { mutableStateOf("") }
    val shown = when (tab.config) {
        TabMenuConfig.SearchConfig -> folders.filter { query.isNotBlank() && it.name.orEmpty().contains(query.trim(), ignoreCase = true) }
        TabMenuConfig.AllConfig -> folders
        TabMenuConfig.FavoritesConfig -> folders.filter { it.id in favorites || it.favorites == 1 }
        TabMenuConfig.RecentConfig -> RecentFolders.get().mapNotNull { id -> folders.firstOrNull { it.id == id } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                TabRow(selectedTabIndex = tab.ordinal) {
                    PickerTabItem.entries.forEach { item ->
                        Tab(selected = item == tab, onClick = { tab = item }, text = { Text(stringResource(item.stringRes)) })
                    }
                }
                if (tab.config == TabMenuConfig.SearchConfig) {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(top = 8.dp).testTag("folderPickerSearch"), singleLine = true)
                }
                LazyColumn(Modifier.heightIn(max = 320.dp).padding(top = 8.dp)) {
                    items(shown, key = { it.id }) { folder ->
                        TextButton(onClick = { onPick(folder) }, modifier = Modifier.fillMaxWidth().testTag("pick-${folder.id}")) {
                            Text(folder.displayName?.let { stringResource(it) } ?: folder.name.orEmpty(), Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}
