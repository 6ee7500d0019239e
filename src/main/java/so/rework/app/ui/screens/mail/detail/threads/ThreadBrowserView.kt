/*
 * Renders the embedded browser for a thread's detail view and reports its focus changes to the
 * global focus observer. Focus gain is reported only when the pressed-web-view flag is set, while
 * focus loss is always reported. Drag and drop is turned off in both directions.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.material3.windowsizeclass.LocalWindowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.view.compose.BrowserView
import com.teamdev.jxbrowser.view.compose.dnd.DragAndDropOptions

import so.rework.app.ui.model.globalfocus.FocusObserver
import so.rework.app.ui.model.globalfocus.FocusedId

internal class ThreadBrowserView(
    private val browser: Browser,
    private val focusObserver: FocusObserver?,
    private val component: ThreadDetailComponent,
    private val pressedWebView: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val scope = LocalWindowScope.current
        val modifier = Modifier.onFocusChanged { focusState ->
            val id = FocusedId.ThreadDetail
            // Gaining focus without the pressed flag is ignored, so focus registers only after the
            // web view was pressed.
            if (pressedWebView.value && focusState.isFocused) {
                focusObserver?.onFocusGained(id)
            } else if (!focusState.isFocused) {
                focusObserver?.onFocusLost(id)
                if (pressedWebView.value) {
                    // The web component hears of focus loss only if the view had been pressed.
                    component.webComponent.onFocusLost()
                }
            }
        }

        val options = DragAndDropOptions(
            inboundEnabled = false,
            outboundEnabled = false,
        )

        BrowserView(
            scope = scope,
            browser = browser,
            modifier = modifier,
            options = options)
    }
}
