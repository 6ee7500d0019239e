/*
 * Compose menus for the account mailbox settings: a sync frequency dropdown and folder menus for
 * the archive and junk roles. The menus only read the values passed in and forward each pick to
 * AccountMailboxComponent, which stores it. The new value reaches the screen again through the
 * component's flows.
 */
package so.rework.app.ui.screens.settings.accounts

import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.select_folder
import app.rendavan.desktop.desktop.generated.resources.sync_frequency_manual
import app.rendavan.desktop.desktop.generated.resources.sync_frequency_minutes
import app.rendavan.desktop.desktop.generated.resources.unassigned
import com.ninefolders.hd3.domain.model.virtual.SystemFolder
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.screens.settings.SettingsMenuBox
import so.rework.app.ui.screens.settings.SettingsMenuItem

/**
 * 0 gives the manual label; any other value, such as 15, fills the minutes label with that number.
 */
@Composable
private fun syncFrequencyLabel(minutes: Int): String =
    if (minutes == 0) stringResource(Res.string.sync_frequency_manual) else stringResource(Res.string.sync_frequency_minutes, minutes)

/** How often mail syncs; a pick stores it and closes the menu. */
@Composable
internal fun ExposedDropdownMenuBoxScope.syncFrequencyMenu(
    component: AccountMailboxComponent,
    syncInterval: Int,
    showSyncFrequency: Boolean,
    onShowSyncFrequencyChange: (Boolean) -> Unit,
) {
    SettingsMenuBox(syncFrequencyLabel(syncInterval), showSyncFrequency, onShowSyncFrequencyChange) {
        // One item per offered interval, checked when it equals the current interval. A stored
        // value outside the list leaves every item unchecked.
        component.syncFrequencyOptions.forEach { minutes ->
            SettingsMenuItem(syncFrequencyLabel(minutes), minutes == syncInterval, onShowSyncFrequencyChange) {
                component.updateSyncFrequency(minutes)
            }
        }
    }
}

/** The archive role's menu: choose another folder, or none. */
@Composable
internal fun ArchiveFolderMenu(
    component: AccountMailboxComponent,
    archiveBox: SystemFolder,
    expanded: MutableState<Boolean>,
    dialogTitle: String,
) = SystemFolderMenu(component, archiveBox, expanded, dialogTitle)

/** The junk role's menu: choose another folder, or none. */
@Composable
internal fun JunkFolderMenu(
    component: AccountMailboxComponent,
    junkBox: SystemFolder,
    expanded: MutableState<Boolean>,
    dialogTitle: String,
) = SystemFolderMenu(component, junkBox, expanded, dialogTitle)

/**
 * Shared body of the archive and junk menus. box names the role whose folder is picked or cleared.
 */
@Composable
private fun SystemFolderMenu(
    component: AccountMailboxComponent,
    box: SystemFolder,
    expanded: MutableState<Boolean>,
    dialogTitle: String,
) {
    OxDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Each item closes the menu before calling the component. Choosing a folder only opens the
        // picker dialog; the role changes once a folder is picked there.
        OxDropdownMenuItem(text = stringResource(Res.string.select_folder), onClick = {
            expanded.value = false
            component.showFolderPicker(dialogTitle, box)
        })
        // Clearing removes the role's folder at once, without any dialog.
        OxDropdownMenuItem(text = stringResource(Res.string.unassigned), onClick = {
            expanded.value = false
            component.clearSystemFolder(box)
        })
    }
}
