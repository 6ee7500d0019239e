/*
 * Holds the two folder dialogs the mail drawer opens. FolderEditDialogComponent keeps the typed
 * name in a StateFlow that the text field both reads and writes. FolderEditDialog enables its
 * confirm button only while that name is not blank. FolderMoveDialog reuses FolderPickerDialog
 * over the targets it is given, with no favourites marked.
 */
package so.rework.app.ui.screens.mail.drawer

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.folder_name
import app.rendavan.desktop.desktop.generated.resources.move_folder
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.mail.folder.FolderPickerDialog

/** Asks a folder's name (a new folder, or a rename); [onConfirm] gets the typed name. */
class FolderEditDialogComponent(
    val title: StringResource,
    val confirm: StringResource,
    initialName: String,
    private val onConfirm: (String) -> Unit,
    val onDismiss: () -> Unit,
) {
    /**
     * Starts from initialName, so a rename opens with the current name already filled in.
     */
    private val _name = MutableStateFlow(initialName)
    val name: StateFlow<String> = _name.asStateFlow()

    fun onNameChange(name: String) {
        _name.value = name
    }

    /**
     * The check is repeated here, not left to the disabled button alone. The name is trimmed, so "
     * Work " is confirmed as "Work". Blank input does nothing, and nothing here closes the dialog.
     */
    fun confirm() {
        if (_name.value.isNotBlank()) onConfirm(_name.value.trim())
    }
}

@Composable
fun FolderEditDialog(component: FolderEditDialogComponent) {
    // Each keystroke goes through onNameChange into the flow and comes back here, recomposing the
    // field and the button's enabled state.
    val name by component.name.collectAsState()
    AlertDialog(
        onDismissRequest = component.onDismiss,
        title = { Text(stringResource(component.title)) },
        text = {
            OutlinedTextField(name, component::onNameChange, Modifier.testTag("folderName"), singleLine = true,
                label = { Text(stringResource(Res.string.folder_name)) })
        },
        confirmButton = {
            TextButton(onClick = component::confirm, enabled = name.isNotBlank(), modifier = Modifier.testTag("folderConfirm")) {
                Text(stringResource(component.confirm))
            }
        },
        dismissButton = { TextButton(onClick = component.onDismiss) { Text(stringResource(Res.string.cancel)) } },
    )
}

/** Moves [folder] under one of [targets]. */
class FolderMoveDialogComponent(
    val folder: Folder,
    val targets: List<Folder>,
    val onMove: (Folder) -> Unit,
    val onDismiss: () -> Unit,
)

@Composable
fun FolderMoveDialog(component: FolderMoveDialogComponent) {
    /**
     * Picking a folder calls onMove directly; closing the dialog is left to the caller's onMove or
     * onDismiss.
     */
    FolderPickerDialog(
        title = stringResource(Res.string.move_folder),
        folders = component.targets,
        favorites = emptySet(),
        onPick = component.onMove,
        onDismiss = component.onDismiss,
    )
}
