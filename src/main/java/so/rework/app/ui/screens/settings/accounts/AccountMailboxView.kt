/*
 * Builds the account mailbox settings screen from an AccountMailboxComponent. Each section reads
 * the component's state flows through collectAsState, so a change in the component recomposes the
 * rows that use it. Controls keep no copy of any setting. They write back only by calling an
 * update or show method on the component. The synchronization section is always shown, followed by
 * either system folder fields or inbox category switches, chosen by isGmail. Folder fields open a
 * picker through showFolderPicker, and the picker window is drawn only while the component's
 * dialog slot holds a child.
 */
package so.rework.app.ui.screens.settings.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_contacts
import app.rendavan.desktop.desktop.generated.resources.calendar
import app.rendavan.desktop.desktop.generated.resources.email
import app.rendavan.desktop.desktop.generated.resources.inbox_categories
import app.rendavan.desktop.desktop.generated.resources.select_system_folder
import app.rendavan.desktop.desktop.generated.resources.synchronization
import app.rendavan.desktop.desktop.generated.resources.sync_frequency
import app.rendavan.desktop.desktop.generated.resources.system_folder_archive
import app.rendavan.desktop.desktop.generated.resources.system_folder_junk_mail
import app.rendavan.desktop.desktop.generated.resources.system_folder_sent
import app.rendavan.desktop.desktop.generated.resources.system_folder_trash
import app.rendavan.desktop.desktop.generated.resources.system_folders
import app.rendavan.desktop.desktop.generated.resources.unassigned
import app.rendavan.desktop.desktop.generated.resources.use_inbox_categories
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_forums
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_promotions
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_social
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_updates
import app.rendavan.desktop.desktop.generated.resources.value_colon

import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.SystemFolder

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.edittext.ActionType
import so.rework.app.ui.components.edittext.OxTextFieldWithMenu
import so.rework.app.ui.components.switchs.OxSwitch
import so.rework.app.ui.screens.mail.folder.FolderPickerDialogWindow
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Entry composable for the screen. Because isGmail is collected as state, a change in the flag
 * swaps the lower section on the next recomposition, and only one of the two lower sections is
 * ever composed. The outer column has no bottom padding, so the last section runs to the bottom
 * edge of the scroll area.
 */
@Composable
fun AccountMailboxView(
    component: AccountMailboxComponent
) {
    val isGmail by component.isGmail.collectAsState()
    OxScrollableColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Text(
                text = stringResource(Res.string.synchronization),
                style = RendaVanTheme.typography.settingSection
            )
            SynchronizationView(component)
        }

        // Non-Gmail accounts get system folder assignment. The divider is repeated in each branch,
        // so exactly one divider follows the synchronization section whichever branch runs.
        if (!isGmail) {
            HorizontalDivider()

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                Text(
                    text = stringResource(Res.string.system_folders),
                    style = RendaVanTheme.typography.settingSection
                )

                SystemFoldersView(component)
            }
        } else {
            // Gmail accounts see inbox category switches in place of system folders.
            HorizontalDivider()
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                Text(
                    text = stringResource(Res.string.inbox_categories),
                    style = RendaVanTheme.typography.settingSection
                )
                InboxCategoryViews(component)
            }
        }
    }
}

/**
 * Lays out four label and control pairs: email, calendar, contacts and sync frequency. Each switch
 * shows its "automatically" value, while the paired "enabled" flow only decides whether it can be
 * touched, so a disabled switch still shows its current setting. Toggling calls the matching
 * update method without touching local state. The switch moves once the component's flow emits the
 * new value.
 */
@Composable
private fun SynchronizationView(component: AccountMailboxComponent) {
    val isEmailSyncEnabled by component.isEmailSyncEnabled.collectAsState()
    val isEmailSync by component.isEmailSyncAutomatically.collectAsState()
    val isCalendarSyncEnabled by component.isCalendarSyncEnabled.collectAsState()
    val isCalendarSync by component.isCalendarSyncAutomatically.collectAsState()
    val isContactSyncEnabled by component.isContactSyncEnabled.collectAsState()
    val isContactSync by component.isContactSyncAutomatically.collectAsState()
    val syncInterval by component.syncFrequencyValue.collectAsState()

    // With maxItemsInEachRow = 2, each label (weight 1) shares a row with its control (weight 3),
    // so labels get about a quarter of the row. Switches use fill = false, so they keep their own
    // width instead of stretching across the rest.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        // value_colon wraps the item name into a label. End alignment lines every label up against
        // its control.
        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.email)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        OxSwitch(
            checked = isEmailSync,
            onCheckedChange = {
                component.updateEmailSyncAutomatically(it)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = isEmailSyncEnabled
        )
        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.calendar)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        OxSwitch(
            checked = isCalendarSync,
            onCheckedChange = {
                component.updateCalendarSyncAutomatically(it)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = isCalendarSyncEnabled
        )
        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.app_contacts)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        OxSwitch(
            checked = isContactSync,
            onCheckedChange = {
                component.updateContactSyncAutomatically(it)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = isContactSyncEnabled
        )

        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.sync_frequency)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // The expanded flag for the frequency dropdown lives here, not in the component, so it is
        // lost when this composable leaves composition. remember keeps it across recompositions.
        var showSyncFrequency by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = showSyncFrequency,
            onExpandedChange = { showSyncFrequency = it },
            modifier = Modifier.weight(3f).align(Alignment.CenterVertically)
        ) {
            // syncFrequencyMenu receives the current interval and a setter for the expanded flag.
            // Apart from onExpandedChange, that setter is the only writer of showSyncFrequency.
            syncFrequencyMenu(
                component = component,
                syncInterval = syncInterval,
                showSyncFrequency = showSyncFrequency,
                onShowSyncFrequencyChange = { showSyncFrequency = it }
            )
        }
    }
}

/**
 * Edits the inbox category setting as one value. Every switch builds a copy of inboxCategories
 * with one field changed and passes the whole object to updateInboxCategories. The four category
 * switches are enabled only while use is true, but they still show their checked state when
 * disabled.
 */
@Composable
private fun InboxCategoryViews(component: AccountMailboxComponent) {
    val inboxCategories by component.inboxCategories.collectAsState()
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        maxItemsInEachRow = 2
    ) {
        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.use_inbox_categories)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // The master switch changes only use and leaves options as it was, so turning use off and
        // on again keeps the category selection unchanged.
        OxSwitch(
            checked = inboxCategories.use,
            onCheckedChange = {
                val last = inboxCategories.copy(use = it)
                component.updateInboxCategories(last)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically)
        )
        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.use_inbox_category_social)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // Turning on ORs mask 4 into options, and turning off ANDs with its complement, so other
        // bits are untouched. For example, with options 0x0C (bits 4 and 8 set), switching off
        // gives 0x0C and ~4 = 0x08, and switching on again gives 0x08 or 4 = 0x0C.
        OxSwitch(
            checked = inboxCategories.hasSocial(),
            onCheckedChange = {
                val options = if (it) {
                    inboxCategories.options or 4
                } else {
                    inboxCategories.options and 4.inv()
                }
                val last = inboxCategories.copy(options = options)
                component.updateInboxCategories(last)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = inboxCategories.use
        )

        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.use_inbox_category_promotions)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // Same set-or-clear pattern with mask 8. Repeating a toggle in the same direction changes
        // nothing, because OR and AND-with-complement give the same result when applied twice.
        OxSwitch(
            checked = inboxCategories.hasPromotions(),
            onCheckedChange = {
                val options = if (it) {
                    inboxCategories.options or 8
                } else {
                    inboxCategories.options and 8.inv()
                }
                val last = inboxCategories.copy(options = options)
                component.updateInboxCategories(last)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = inboxCategories.use
        )


        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.use_inbox_category_updates)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // Mask 0x10 (16) is set or cleared here. Each of the four switches uses a distinct single
        // bit, so no switch overwrites another's choice.
        OxSwitch(
            checked = inboxCategories.hasUpdates(),
            onCheckedChange = {
                val options = if (it) {
                    inboxCategories.options or 0x10
                } else {
                    inboxCategories.options and 0x10.inv()
                }
                val last = inboxCategories.copy(options = options)
                component.updateInboxCategories(last)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = inboxCategories.use
        )

        Text(
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            text = stringResource(Res.string.value_colon, stringResource(Res.string.use_inbox_category_forums)),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        // Mask 0x20 (32) is the last category bit. Bits other than 4, 8, 0x10 and 0x20 are never
        // written by this view and pass through every copy unchanged.
        OxSwitch(
            checked = inboxCategories.hasForums(),
            onCheckedChange = {
                val options = if (it) {
                    inboxCategories.options or 0x20
                } else {
                    inboxCategories.options and 0x20.inv()
                }
                val last = inboxCategories.copy(options = options)
                component.updateInboxCategories(last)
            },
            modifier = Modifier.weight(3f, false).align(Alignment.CenterVertically),
            enabled = inboxCategories.use
        )
    }
}

/**
 * Shows one field for each system folder the component provides. A null flow value hides that
 * field entirely, while a folder with a null displayName shows the unassigned text. Clicking a
 * field asks the component to open the folder picker with a localized title and the folder being
 * edited. The picker window is composed after the FlowRow, outside its layout.
 */
@Composable
private fun SystemFoldersView(
    component: AccountMailboxComponent
) {
    // subscribeAsState turns the child slot into Compose state, so the picker appears and
    // disappears as the component activates or clears the child.
    val folderPickerDialog by component.dialog.subscribeAsState()

    // Read with .value rather than by delegation, so each folder is a plain local. This lets the
    // null checks below smart-cast it to non-null inside each branch.
    val sentBox = component.sentBox.collectAsState().value
    val archiveBox = component.archiveBox.collectAsState().value
    val junkBox = component.junkBox.collectAsState().value
    val trashBox = component.trashBox.collectAsState().value

    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        maxItemsInEachRow = 2
    ) {
        // Sent uses a plain Click action with no menu, so clicking always opens the picker
        // directly.
        if (sentBox != null) {
            val title = getTitle(sentBox)
            // The dialog title is resolved during composition because stringResource is composable
            // and cannot be called from the onClick lambda.
            val dialogTitle = stringResource(Res.string.select_system_folder, title)
            val value = sentBox.displayName ?: stringResource(Res.string.unassigned)
            OxTextFieldWithMenu(
                title = title,
                value = value,
                onClick = {
                    component.showFolderPicker(dialogTitle, sentBox)
                },
                actionType = ActionType.Click
            )
        }
        // When archive has a non-empty displayName, the field becomes a dropdown whose content
        // comes from ArchiveFolderMenu, which also gets the dialog title. With a null or empty
        // name, the action is Click, as for sent.
        if (archiveBox != null) {
            val title = getTitle(archiveBox)
            val dialogTitle = stringResource(Res.string.select_system_folder, title)
            val value = archiveBox.displayName ?: stringResource(Res.string.unassigned)
            OxTextFieldWithMenu(
                title = title,
                value = value,
                onClick = {
                    component.showFolderPicker(dialogTitle, archiveBox)
                },
                actionType = if (archiveBox.displayName.isNullOrEmpty()) ActionType.Click else ActionType.DropdownMenu,
                menuContent = if (archiveBox.displayName == null) null else {
                    // The lambda is marked @Composable so OxTextFieldWithMenu can compose it with
                    // its current expanded flag.
                    @Composable { expanded ->
                        ArchiveFolderMenu(
                            component = component,
                            archiveBox = archiveBox,
                            expanded = expanded,
                            dialogTitle = dialogTitle
                        )
                    }
                }
            )
        }
        // Junk follows the same rules as archive, with JunkFolderMenu supplying the dropdown
        // content.
        if (junkBox != null) {
            val title = getTitle(junkBox)
            val dialogTitle = stringResource(Res.string.select_system_folder, title)
            val value = junkBox.displayName ?: stringResource(Res.string.unassigned)
            OxTextFieldWithMenu(
                title = title,
                value = value,
                onClick = {
                    component.showFolderPicker(dialogTitle, junkBox)
                },
                actionType = if (junkBox.displayName.isNullOrEmpty()) ActionType.Click else ActionType.DropdownMenu,
                menuContent = if (junkBox.displayName == null) null else {
                    @Composable { expanded ->
                        JunkFolderMenu(
                            component = component,
                            junkBox = junkBox,
                            expanded = expanded,
                            dialogTitle = dialogTitle
                        )
                    }
                }
            )
        }
        // Trash mirrors sent: there is no menu, and a click opens the picker.
        if (trashBox != null) {
            val title = getTitle(trashBox)
            val dialogTitle = stringResource(Res.string.select_system_folder, title)
            val value = trashBox.displayName ?: stringResource(Res.string.unassigned)
            OxTextFieldWithMenu(
                title = title,
                value = value,
                onClick = {
                    component.showFolderPicker(dialogTitle, trashBox)
                },
                actionType = ActionType.Click
            )
        }
    }

    // child is null while no picker is active, so nothing is drawn. Otherwise the active child's
    // instance drives FolderPickerDialogWindow.
    folderPickerDialog.child?.let {
        FolderPickerDialogWindow(it.instance)
    }
}

@Composable
private fun getTitle(systemFolder: SystemFolder): String {
    // Only the sent, trash, junk and archive types get a title; any other type gives an empty
    // string, which then appears in both the field title and the picker dialog title.
    return when (systemFolder.type) {
        Folder.TYPE_SENT -> {
            stringResource(Res.string.system_folder_sent)
        }
        Folder.TYPE_TRASH -> {
            stringResource(Res.string.system_folder_trash)
        }
        Folder.TYPE_JUNK -> {
            stringResource(Res.string.system_folder_junk_mail)
        }
        Folder.TYPE_ARCHIVE -> {
            stringResource(Res.string.system_folder_archive)
        }
        else -> "" // ignore others.
    }
}
