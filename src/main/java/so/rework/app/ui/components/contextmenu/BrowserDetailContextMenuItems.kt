/*
 * Turns a WebContextParam into context menu entries. Entries are collected through a local helper
 * that binds each action to the same param. The item kinds are tested in a fixed order so that
 * only the first match contributes, and a selection adds Copy after them.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.copy
import app.rendavan.desktop.desktop.generated.resources.copy_file
import app.rendavan.desktop.desktop.generated.resources.copy_link
import app.rendavan.desktop.desktop.generated.resources.copy_to_downloads
import app.rendavan.desktop.desktop.generated.resources.open
import app.rendavan.desktop.desktop.generated.resources.open_link
import app.rendavan.desktop.desktop.generated.resources.save_as
import app.rendavan.desktop.desktop.generated.resources.send_mail
import com.teamdev.jxbrowser.browser.Browser
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam

/**
 * The web content menu of a message page for [param]: an attachment (open, save as, copy to
 * Downloads, copy the file), a mail address (send mail, copy), a web link (open, copy), and Copy
 * when text is selected. No item (or a closed browser) gives no entries.
 */
@Composable
fun BrowserDetailContextMenuItems(
    browser: Browser,
    param: WebContextParam?,
    onAction: (WebContextAction, WebContextParam) -> Unit,
): List<OxContextMenuElement> {
    // When this list feeds OxContextMenu, an empty result closes it without showing a popup.
    if (param == null || browser.isClosed) return emptyList()
    val entries = mutableListOf<OxContextMenuElement>()
    fun entry(text: String, action: WebContextAction) {
        entries += OxContextMenuElement.ContextTextEntry(text) { onAction(action, param) }
    }
    when {
        // Only the first true branch runs, so a param with both an attachment and a mail address
        // shows only the attachment entries.
        param.attachment != null -> {
            entry(stringResource(Res.string.open), WebContextAction.Open)
            entry(stringResource(Res.string.save_as), WebContextAction.Save)
            entry(stringResource(Res.string.copy_to_downloads), WebContextAction.ExternalCopy)
            entry(stringResource(Res.string.copy_file), WebContextAction.ClipboardCopy)
        }
        param.mailAddress != null -> {
            entry(stringResource(Res.string.send_mail), WebContextAction.SendMail)
            // Copying a mail address reuses the CopyLink action and the copy_link label.
            entry(stringResource(Res.string.copy_link), WebContextAction.CopyLink)
        }
        param.isWebLink -> {
            entry(stringResource(Res.string.open_link), WebContextAction.OpenLink)
            entry(stringResource(Res.string.copy_link), WebContextAction.CopyLink)
        }
    }
    if (!param.selectionText.isNullOrEmpty()) {
        // The separator appears only between groups, so a plain text selection gives a menu with
        // Copy alone.
        if (entries.isNotEmpty()) entries += OxContextMenuElement.ContextSeparator
        entry(stringResource(Res.string.copy), WebContextAction.Copy)
    }
    return entries
}
