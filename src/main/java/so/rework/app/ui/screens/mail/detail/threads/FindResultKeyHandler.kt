/*
 * Turns an Enter key press into a find-in-page request for the current search word. Plain Enter
 * searches forward and Shift+Enter searches backward.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class FindResultKeyHandler(
    private val findText: (String, Boolean) -> Unit,
    private val searchWord: MutableState<String>,
) {
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down is handled, so one press triggers one search and the matching key-up
        // returns false.
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.Enter -> {
                    findText(searchWord.value, !keyEvent.isShiftPressed)
                    return true
                }
            }
        }
        return false
    }
}
