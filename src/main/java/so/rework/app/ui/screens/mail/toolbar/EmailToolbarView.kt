/*
 * Draws the mail toolbar as one row: a new-mail button, the fixed action icons split into groups
 * by dividers, and a chevron that opens a menu of further actions. Every button turns its id into
 * an action and passes it up through onAction. The only state kept here is whether the menu is
 * open. Export first opens a file-save dialog, and only a chosen file produces the export action
 * carrying that file.
 */
package so.rework.app.ui.screens.mail.toolbar

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.forward_as_attachment
import app.rendavan.desktop.desktop.generated.resources.permanently_delete
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxButton
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.rememberOxFileSaverLauncher
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId

/** The toolbar's actions in their groups; a Divider entry separates two groups. */
private val toolbarItems = listOf(
    EmailToolbarId.Delete, EmailToolbarId.MoveToArchive, EmailToolbarId.MoveToJunk, EmailToolbarId.Move, EmailToolbarId.Divider,
    EmailToolbarId.Reply, EmailToolbarId.ReplyAll, EmailToolbarId.Forward, EmailToolbarId.Divider,
    EmailToolbarId.MarkAsRead, EmailToolbarId.MarkAsUnRead, EmailToolbarId.ShowLabels, EmailToolbarId.Sync, EmailToolbarId.Divider,
    EmailToolbarId.MoveUpMail, EmailToolbarId.MoveDownMail,
)

/**
 * The mail toolbar: the new-mail button, then an icon button for each action, named by its label,
 * and the chevron's menu of the actions kept out of the toolbar (export asks where to save first).
 * A click hands the action to [onAction]; the list applies it to its selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailToolbarView(onAction: (EmailToolbarAction) -> Unit, selectionCount: Int, modifier: Modifier = Modifier) {
    // All children are centred vertically so the 24dp icons, the dividers and the text buttons
    // line up.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The new-mail button always comes first, with 8dp of space before the action icons.
        OxButton(
            onClick = { onAction(EmailToolbarId.NewMail.toAction()) },
            modifier = Modifier.padding(end = 8.dp),
            content = EmailToolbarButtonContents.newMailButtonContent,
        )
        // Items are drawn in list order; a Divider id becomes a 24dp vertical line in the
        // divider's colour instead of a button, so the groups stay where the list puts them.
        toolbarItems.forEach { id ->
            if (id == EmailToolbarId.Divider) {
                VerticalDivider(Modifier.height(24.dp).padding(horizontal = 4.dp), color = id.color.toColor())
            } else {
                // Each action button is wrapped in a plain tooltip showing its toolbar name, with
                // its own remembered tooltip state.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text(id.toolbarName) } },
                    state = rememberTooltipState(),
                ) {
                    // The click sends only the id's action; what it applies to is decided by
                    // whoever handles onAction.
                    OxIconButton(onClick = { onAction(id.toAction()) }) {
                        // The icon is read with !!, so every non-divider id in toolbarItems must
                        // have an icon; the toolbar name also serves as the icon's content
                        // description.
                        Icon(painterResource(id.icon!!), id.toolbarName, Modifier.size(24.dp), id.color.toColor())
                    }
                }
            }
        }
        // Remembered so it survives recomposition; set true by the chevron and back to false by
        // dismissing the menu or by clicking any of its items.
        var more by remember { mutableStateOf(false) }
        // A null file, as when the save dialog is cancelled, sends no action.
        val exportSaver = rememberOxFileSaverLauncher { file ->
            if (file != null) onAction(EmailToolbarAction(EmailToolbarId.ExportMail, file.file))
        }
        // The Box groups the chevron button with the menu so the menu opens next to it.
        Box {
            OxButton(
                onClick = { more = true },
                colors = ButtonDefaults.textButtonColors(),
                content = EmailToolbarMoreButtonContents.chevronDownContent,
            )
            DropdownMenu(more, { more = false }) {
                // The suggested file name depends on selectionCount: with 3 selected the dialog
                // offers mail.zip, and with 1, or 0, it offers mail.eml.
                DropdownMenuItem({ Text(EmailToolbarId.ExportMail.toolbarName) }, {
                    // The menu is closed before the save dialog opens.
                    more = false
                    // One message is exported as its .eml file, several as a zip of them.
                    exportSaver.launch(if (selectionCount > 1) "mail.zip" else "mail.eml")
                })
                // These two items take their labels from string resources rather than toolbarName,
                // and each closes the menu before sending its action.
                listOf(EmailToolbarId.ForwardAsAttachment to Res.string.forward_as_attachment, EmailToolbarId.PermanentlyDelete to Res.string.permanently_delete)
                    .forEach { (id, name) -> DropdownMenuItem({ Text(stringResource(name)) }, { more = false; onAction(id.toAction()) }) }
            }
        }
    }
}
