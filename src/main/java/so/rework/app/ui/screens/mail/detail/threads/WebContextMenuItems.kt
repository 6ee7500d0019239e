/*
 * Builds the context menu entries for the thread's browser from the currently selected web item.
 * Copy is handled at once by writing the frame's selection to the system clipboard. Every other
 * listed action is launched on the IO dispatcher through WebItemActionRunner, which hands it to
 * the thread detail component.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.teamdev.jxbrowser.browser.Browser

import java.awt.Toolkit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.optionals.getOrNull

import so.rework.app.data.text.HtmlStringSelection
import so.rework.app.ui.components.contextmenu.BrowserDetailContextMenuItems
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam

internal class WebContextMenuItems(
    private val browser: Browser,
    private val selectionWebItem: State<WebContextParam?>,
    private val scope: CoroutineScope,
    private val component: ThreadDetailComponent,
) {
    @Composable
    operator fun invoke(): List<OxContextMenuElement> {
        // Reading the state inside the composable makes the menu rebuild when the selection
        // changes.
        val param = selectionWebItem.value
        return BrowserDetailContextMenuItems(browser = browser, param = param) { action, param ->
            when (action) {
                WebContextAction.Open,
                WebContextAction.ExternalCopy,
                WebContextAction.ClipboardCopy,
                WebContextAction.Save,
                WebContextAction.OpenLink,
                WebContextAction.CopyLink,
                WebContextAction.SendMail,
                -> {
                    // These actions run in the given scope on the IO dispatcher, off the UI
                    // thread.
                    scope.launch(Dispatchers.IO) {
                        WebItemActionRunner(component, action, param).run()
                    }
                }
                WebContextAction.Copy -> {
                    // With no main frame both reads are null, and the clipboard receives empty
                    // text and empty HTML.
                    val text = browser.mainFrame().getOrNull()?.selectionAsText()
                    val html = browser.mainFrame().getOrNull()?.selectionAsHtml()
                    val stringSelection = HtmlStringSelection(text ?: "", html ?: "")
                    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                    // A null owner means nothing is notified when the clipboard contents are later
                    // replaced.
                    clipboard.setContents(stringSelection, null)
                }
            }
        }
    }
}
