/*
 * Moves keyboard focus into the thread detail when the web view was pressed and the reading pane
 * is split. With no split, or without a press, run does nothing.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

import com.ninefolders.hd3.domain.model.ReadingPane

import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.globalfocus.FocusObserver
import so.rework.app.ui.model.globalfocus.FocusedId

internal class ThreadFocusRequest(
    private val readingPane: ReadingPane,
    private val focusObserver: FocusObserver?,
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val pressedWebView: State<Boolean>,
) {
    fun run() {
        if (pressedWebView.value && readingPane != ReadingPane.NoSplit) {
            if (focusObserver?.currentlyFocusedId != FocusedId.ThreadDetail) {
                // Clearing first drops focus held elsewhere. This is skipped when thread detail
                // already owns focus, so that focus is not dropped and then requested again.
                focusManager.clearFocus(true)
            }
            focusObserver?.onFocusGained(FocusedId.ThreadDetail)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
                e.printStackTrace()
                ServiceLocator.crashReportManager.sendException(e)
            }
        }
    }
}
