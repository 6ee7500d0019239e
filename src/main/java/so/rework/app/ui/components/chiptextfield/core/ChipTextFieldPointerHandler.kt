/*
 * Handles taps on the chip field. When the field is editable, each tap focuses the text input,
 * shows the software keyboard, moves the cursor to the end of the typed text, and asks the held
 * requester to bring its element into view if there are chips or text. The handler reads only the
 * value it was built with and reports a new one through onValueChange, so it must be rebuilt when
 * the value changes in order to see the current text.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import so.rework.app.ui.components.chiptextfield.util.StableHolder

/**
 * A tap on the field outside its chips puts the cursor at the end of the input and brings the
 * input into view, when the field is editable.
 */
internal class ChipTextFieldPointerHandler(
    private val editable: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val state: OxChipTextFieldState,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val scope: CoroutineScope,
    private val textFieldFocusRequester: FocusRequester,
    private val bringLastIntoViewRequester: StableHolder,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            if (!editable) return@detectTapGestures
            textFieldFocusRequester.requestFocus()
            keyboardController?.show()
            // Only a selection not already collapsed at the end calls onValueChange: text "abc"
            // with the cursor at 1 becomes TextRange(3), while a cursor already at 3 sends
            // nothing.
            if (value.selection != TextRange(value.text.length)) {
                onValueChange(value.copy(selection = TextRange(value.text.length)))
            }
            // With no chips and no text there is nothing to scroll to. bringIntoView is a suspend
            // call and the tap callback is not, so it is launched in scope.
            if (state.chips.isNotEmpty() || value.text.isNotEmpty()) {
                scope.launch { bringLastIntoViewRequester.item.bringIntoView() }
            }
        }
    }
}
