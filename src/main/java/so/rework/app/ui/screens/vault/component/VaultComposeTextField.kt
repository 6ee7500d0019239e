/*
 * A chat-style input for the vault that wraps OxTextField and turns hardware Enter presses into
 * actions. Plain Enter calls onSent, Enter with Ctrl, Alt, Shift or the OS meta key inserts a line
 * break at the selection, and other keys go to the caller's onPreviewKeyEvent. The field is
 * controlled: the caller owns textFieldValue and must pass each value from onValueChange back in.
 * The KeyEvent helpers at the bottom classify only key-down events.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import so.rework.app.extension.isOsMetaPressed
import so.rework.app.ui.components.edittext.OxTextField
import so.rework.app.ui.components.edittext.toOxTextFieldColors
import so.rework.app.ui.theme.RendaVanTheme

/**
 * onPreviewKeyEvent returns true to consume a key before the field sees it; onFocused reports
 * every focus gain and loss.
 */
@ExperimentalFoundationApi
@Composable
fun VaultComposeTextField(
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isEnabled: Boolean = true,
    onValueChange: (TextFieldValue) -> Unit,
    textFieldValue: TextFieldValue,
    placeholder: String,
    onPreviewKeyEvent: (KeyEvent) -> Boolean,
    onFocused: (Boolean) -> Unit,
    onSent: () -> Unit,
    decorationBox: @Composable ((innerTextField: @Composable () -> Unit) -> Unit)? = null,
) {
    OxTextField(
        modifier = modifier
            .fillMaxWidth()
            .padding(4.dp)
            .heightIn(min = 34.dp)
            .onFocusChanged { onFocused.invoke(it.isFocused) }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.isNewline()) {
                    // Replace the selection with a line break and put the cursor after it
                    val before =
                        textFieldValue.text.substring(0, textFieldValue.selection.min)
                    // Replacing min..max drops the selected text, so "abcd" with 1..3 selected
                    // (either way) becomes "a\nd" and the cursor lands at 2.
                    val after = textFieldValue.text.substring(textFieldValue.selection.max)
                    // The new value is not applied here; it shows only after the caller stores it
                    // and recomposes with it as textFieldValue.
                    val newValue = textFieldValue.copy(
                        text = before + "\n" + after,
                        selection = TextRange(textFieldValue.selection.min + 1)
                    )
                    onValueChange(newValue)
                    // Consuming the event keeps the field from also handling the same Enter press.
                    true
                } else if (keyEvent.isSent()) {
                    // Hardware Enter is consumed here, while the soft keyboard's Send action
                    // reaches onSent through keyboardActions instead.
                    onSent()
                    true
                } else {
                    // Every other key, such as Up or Escape, is left to the caller, whose return
                    // value decides whether the field still gets it.
                    onPreviewKeyEvent(keyEvent)
                }
            },
        value = textFieldValue,
        onValueChange = { onValueChange(it) },
        textStyle = RendaVanTheme.typography.bodyMedium,
        placeholder = {
            Text(text = placeholder)
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Send,
        ),
        keyboardActions = KeyboardActions(
            onAny = { onSent() },
        ),
        enabled = isEnabled,
        maxLines = 8,
        colors = TextFieldDefaults.toOxTextFieldColors(
            disabledTextColor = RendaVanTheme.colorScheme.primaryText,
            disabledContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
        decorationBox = decorationBox,
        contentPadding = PaddingValues(0.dp)
    )
}

/**
 * Only key-down counts, so one press acts once and its key-up falls through to the caller's
 * handler.
 */
private fun KeyEvent.isDownType():Boolean = (type == KeyEventType.KeyDown)
private fun KeyEvent.isEnter():Boolean = isDownType() && (key == Key.Enter)
private fun KeyEvent.isModifierPressed():Boolean = isCtrlPressed || isAltPressed || isShiftPressed || isOsMetaPressed
/**
 * Public so callers can match Up and Escape in their own onPreviewKeyEvent, with the same key-down
 * rule.
 */
fun KeyEvent.isUp():Boolean = isDownType() && (key == Key.DirectionUp)
fun KeyEvent.isEsc():Boolean = isDownType() && (key == Key.Escape)
/**
 * isSent and isNewline split Enter by modifiers and never both hold, so Shift+Enter adds a line
 * and bare Enter sends.
 */
fun KeyEvent.isSent():Boolean = isEnter() && !isModifierPressed()
fun KeyEvent.isNewline():Boolean = isEnter() && isModifierPressed()
