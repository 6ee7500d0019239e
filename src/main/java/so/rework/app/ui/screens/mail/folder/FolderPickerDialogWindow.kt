/*
 * Draws a FolderPickerComponent as an alert dialog with a cancel button. Each folder becomes a
 * clickable row that reports itself through onPick, and the row whose id equals selectedFolderId
 * carries a check mark. Both the cancel button and any other dismiss request go to onDismiss.
 */
package so.rework.app.ui.screens.mail.folder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem

/**
 * The folder picker as a dialog: one row per folder, the current one checked.
 */
@Composable
fun FolderPickerDialogWindow(component: FolderPickerComponent) {
    OxBasicAlertDialog(
        title = component.title,
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::onDismiss,
    ) {
        // Caps the list at 400 dp and scrolls inside that height, so a long folder list scrolls
        // instead of growing the dialog.
        Column(modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
            // Each row is labelled with the folder's name, else its serverId, else an empty
            // string.
            component.folders.forEach { folder ->
                OxDropdownMenuItem(
                    text = folder.name ?: folder.serverId.orEmpty(),
                    onClick = { component.onPick(folder) },
                    trailingIcon = if (folder.id == component.selectedFolderId) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        // Rows other than the selected one get no trailing icon at all.
                        null
                    },
                )
            }
        }
    }
}
