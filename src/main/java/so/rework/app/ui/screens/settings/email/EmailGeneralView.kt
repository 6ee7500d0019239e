/*
 * Renders the general email settings screen: a downloads-folder picker, then a threading section
 * and a mail-list section. Each setting is read from a state flow on EmailGeneralComponent through
 * collectAsState and written back through the component's update methods. The view keeps no
 * settings of its own. Its only local state is whether a dialog or dropdown is open, plus a
 * working copy of the thread filter mask inside its dialog. That copy is edited with bitwise set
 * and clear operations and reaches the component only on confirm, so cancelling throws the edits
 * away.
 */
package so.rework.app.ui.screens.settings.email

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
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
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.downloads_folder
import app.rendavan.desktop.desktop.generated.resources.mail_list
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_archive
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_junk
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_sent
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_trash
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.organize_by_thread
import app.rendavan.desktop.desktop.generated.resources.reading_pane_position
import app.rendavan.desktop.desktop.generated.resources.select_folder
import app.rendavan.desktop.desktop.generated.resources.selection_behavior
import app.rendavan.desktop.desktop.generated.resources.settings
import app.rendavan.desktop.desktop.generated.resources.show_items
import app.rendavan.desktop.desktop.generated.resources.threading
import app.rendavan.desktop.desktop.generated.resources.value_colon

import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.ThreadFilter

import io.github.vinceglb.filekit.compose.rememberDirectoryPickerLauncher

import java.io.File

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.components.switchs.OxSwitch
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun EmailGeneralView(component: EmailGeneralComponent) {
    // The path is read again on every recomposition, so both the picker's starting directory and
    // the button label follow whatever value the component currently holds.
    val downloadPath = component.downloadPath.collectAsState().value
    val fileSelectTitle = stringResource(Res.string.select_folder)

    // A null result leaves the stored path unchanged; only a chosen directory's path string is
    // handed to the component.
    val filePicker = rememberDirectoryPickerLauncher(
        title = fileSelectTitle,
        initialDirectory = downloadPath
    ) { file ->
        file?.let { component.updateUserDownloadsPath(it.path) }
    }

    OxScrollableColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp, 16.dp, 16.dp, 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp,0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1f combined with end-aligned text pushes the label against its
                // control, matching the right-aligned labels in the sections below.
                Text(
                    text = stringResource(Res.string.value_colon, stringResource(Res.string.downloads_folder)),
                    modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                    style = RendaVanTheme.typography.settingItem.copy(
                        textAlign = TextAlign.End
                        ),
                )
                // weight(1f, false) lets the button take up to half the row but shrink to fit its
                // text. The label shows only the last path segment, so "/home/u/Downloads" is
                // displayed as "Downloads".
                OxSecondaryButton(
                    modifier = Modifier.weight(1f, false),
                    onClick = {
                        filePicker.launch()
                    },
                    text = File(downloadPath).name,
                )
            }

            Text (text = stringResource(Res.string.threading),
                style = RendaVanTheme.typography.settingSection)
            ThreadingView(component)
            Text (text = stringResource(Res.string.mail_list),
                style = RendaVanTheme.typography.settingSection)
            MailListView(component)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ThreadingView(component: EmailGeneralComponent) {
    val isOrganizeByThread = component.isOrganizeByThread.collectAsState().value
    // The open flag lives in remembered local state rather than in the component, so it resets
    // whenever this composable leaves composition.
    var showSearchResultsDialog by remember {
        mutableStateOf(false)
    }
    // The filter is an Int bit mask, passed unchanged to the dialog as its starting value.
    val threadFilterValue = component.threadFilter.collectAsState().value
    // The summary text comes from the component, so it changes only after a confirmed filter edit,
    // not while the dialog is open.
    val threadFilterSummary = component.threadFilterSummary.collectAsState().value

    // Two items per row: a label and its control
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2,
    ) {
        Text(
            text = stringResource(Res.string.value_colon, stringResource(Res.string.organize_by_thread)),
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End),
        )
        OxSwitch(
            checked = isOrganizeByThread,
            modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
            onCheckedChange = {
                component.updateOrganizeByThread(it)
            }
        )
        // These items appear only while threading is on. Turning the switch off hides them but
        // leaves the stored filter value untouched.
        if (isOrganizeByThread) {
            Text(
                text = stringResource(Res.string.value_colon, stringResource(Res.string.show_items)),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End),
            )
            OxSecondaryButton(
                modifier = Modifier.weight(1f, false),
                onClick = { showSearchResultsDialog = true },
                text = stringResource(Res.string.settings),
            )
            // With two items per row, the spacer fills the label column, so the summary lands
            // under the control column on a row of its own.
            Spacer(modifier = Modifier.weight(1f, true))
            Text (
                modifier = Modifier.weight(1f, true),
                text = threadFilterSummary,
                style = RendaVanTheme.typography.settingSummary)
        }
    }
    // The dialog is composed outside the FlowRow, so it is not counted as one of the row's
    // two-per-row items.
    if (showSearchResultsDialog) {
        // Confirming stores the edited mask and closes the dialog. Dismissing only closes it, so
        // the component keeps its previous value.
        ThreadFilterDialog(
            value = threadFilterValue,
            onSuccess = {
                component.updateThreadFilter(it)
                showSearchResultsDialog = false
            },
            onDismiss =  {
                showSearchResultsDialog = false
            }
        )
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun MailListView(component: EmailGeneralComponent) {
    // Both values are read here so the selection menu's open guard below can check the current
    // reading pane on each recomposition.
    val readingPane = component.readingPanePosition.collectAsState().value
    val listSelectionBehavior = component.selectionBehavior.collectAsState().value

    // Two items per row: a label and its control
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2,
    ) {
        Text(
            text = stringResource(Res.string.value_colon, stringResource(Res.string.reading_pane_position)),
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End),
        )
        // Each dropdown has its own expanded flag, remembered inside the row so the two menus open
        // and close independently.
        var showReadingPane by remember {
            mutableStateOf(false)
        }
        // weight(1f, true) makes the dropdown fill the control column instead of shrinking to its
        // content.
        ExposedDropdownMenuBox(
            expanded = showReadingPane,
            onExpandedChange = {
                showReadingPane = it
            },
            modifier = Modifier.weight(1f, true)
        ) {
            // The menu receives the expanded flag, its setter and the component, so it can close
            // itself and store the new position.
            mailListReadingPaneMenu(readingPane, showReadingPane,component) { showReadingPane = it }
        }

        Text(
            text = stringResource(Res.string.value_colon, stringResource(Res.string.selection_behavior)),
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End),
        )

        var showSelectionBehavior by remember {
            mutableStateOf(false)
        }
        ExposedDropdownMenuBox(
            expanded = showSelectionBehavior,
            onExpandedChange = {
                // The selection behavior menu only opens when the reading pane is split
                if (readingPane != ReadingPane.NoSplit) {
                    // While the pane is NoSplit every expand or collapse request is ignored, so
                    // the flag keeps whatever value it already had.
                    showSelectionBehavior = it
                }
            },
            modifier = Modifier.weight(1f, true)
        ) {
            // The menu receives the reading pane as well as the current behavior, the same
            // component and a setter for its own flag.
            mailListSelectionBehaviorMenu(readingPane, listSelectionBehavior, showSelectionBehavior, component) { showSelectionBehavior = it }
        }
    }
}

@Composable
private fun ThreadFilterDialog(
    value: Int,
    onSuccess: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so the copy is seeded from value only when the dialog enters
    // composition. Because the caller removes the dialog on close, each opening starts from the
    // component's current mask.
    var filter by remember {
        mutableStateOf(value)
    }
    val title = stringResource(Res.string.show_items)
    val ok = stringResource(Res.string.ok)
    val cancel = stringResource(Res.string.cancel)
    // The close request is wired to onDismiss as well, so closing the dialog any way other than
    // confirming discards the edits.
    OxBasicAlertDialog(
        onDismissRequest = onDismiss,
        onConfirmRequest = { onSuccess(filter) },
        title = title,
        confirmText = ok,
        dismissText = cancel,
        onCloseRequest = onDismiss
    ) {
        // Filter bit flags: trash 1, archive 2, sent 4, junk 8
        Column (
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start) {
            Row (verticalAlignment = Alignment.CenterVertically) {
                Text (
                    text = stringResource(Res.string.mailbox_name_display_sent),
                    modifier = Modifier.weight(1f),
                    style = RendaVanTheme.typography.alertDialogText)
                // The switch reads the working copy, so toggling it shows the change at once even
                // though nothing is saved yet.
                OxSwitch(
                    checked = ThreadFilter.isSent(filter),
                    onCheckedChange = {
                        filter = if (it) {
                            // An OR sets this flag's bits and leaves every other flag as it was.
                            // For example, with a mask of 1 and a flag of 4, the result is 5.
                            filter or ThreadFilter.SENT
                        } else {
                            // An AND with the inverted flag clears only this flag's bits. For
                            // example, with a mask of 5 and a flag of 4, the result is 1.
                            filter and ThreadFilter.SENT.inv()
                        }
                    },
                )
            }
            // The trash row repeats the sent row's pattern: it reads from the working copy and
            // sets or clears a single flag.
            Row (verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(Res.string.mailbox_name_display_trash),
                    modifier = Modifier.weight(1f),
                    style = RendaVanTheme.typography.alertDialogText
                )
                OxSwitch(
                    checked = ThreadFilter.isTrash(filter),
                    onCheckedChange = {
                        filter = if (it) {
                            // Setting trash here leaves the sent, archive and junk bits unchanged.
                            filter or ThreadFilter.TRASH
                        } else {
                            filter and ThreadFilter.TRASH.inv()
                        }
                    },
                )
            }
            // The archive row applies the same set and clear logic to the archive flag.
            Row (verticalAlignment = Alignment.CenterVertically) {
                Text(text = stringResource(Res.string.mailbox_name_display_archive),
                    modifier = Modifier.weight(1f),
                    style = RendaVanTheme.typography.alertDialogText)
                OxSwitch(
                    checked = ThreadFilter.isArchive(filter),
                    onCheckedChange = {
                        filter = if (it) {
                            filter or ThreadFilter.ARCHIVE
                        } else {
                            // Clearing archive removes only its bits, so the other three switches
                            // keep their state.
                            filter and ThreadFilter.ARCHIVE.inv()
                        }
                    },
                )
            }
            // The junk row is the last of the four switches, and it edits the same working mask as
            // the others.
            Row (verticalAlignment = Alignment.CenterVertically) {
                Text(text = stringResource(Res.string.mailbox_name_display_junk),
                    modifier = Modifier.weight(1f),
                    style = RendaVanTheme.typography.alertDialogText)
                OxSwitch(
                    checked = ThreadFilter.isJunk(filter),
                    onCheckedChange = {
                        filter = if (it) {
                            filter or ThreadFilter.JUNK
                        } else {
                            // After this update, the mask holds every switch's current state, and
                            // onConfirmRequest passes that mask to onSuccess.
                            filter and ThreadFilter.JUNK.inv()
                        }
                    },
                )
            }
        }
    }
}
