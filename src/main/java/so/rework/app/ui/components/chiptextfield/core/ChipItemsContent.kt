/*
 * Lays out the content of a chip field: one styled Row for each chip in state, then a single-line
 * BasicTextField for the typed text. The caller owns the text and the selection through value and
 * onValueChange. The chips live in state, and this code changes them only by removing one.
 * Submitting passes the trimmed text to onSubmit, which decides whether a chip is made. Drag state
 * is shared through LocalChipDragState, so a drop target can tell which field a chip came from.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import so.rework.app.ui.components.chiptextfield.util.StableHolder
import so.rework.app.ui.dropdrop.SourceChipTarget
import so.rework.app.ui.theme.LocalChipDragState
import java.awt.datatransfer.StringSelection

/**
 * The chips of the field, then the input. Enter (or, unless addOnlyEnter, a comma or semicolon)
 * submits the typed text; Backspace in an empty input removes the last chip. An address chip of a
 * field with a known target can be dragged to another field, which takes it over.
 */
@Composable
internal fun ChipItemsContent(
    sourceChipTarget: SourceChipTarget,
    state: OxChipTextFieldState,
    addOnlyEnter: Boolean,
    enabled: Boolean,
    readOnly: Boolean,
    readOnlyChips: Boolean,
    interactionSource: MutableInteractionSource,
    onChipClick: (OxChip) -> Unit,
    onChipLongClick: (OxChip) -> Unit,
    textStyle: TextStyle,
    chipStyle: OxChipStyle,
    chipLeadingIcon: (@Composable (OxChip) -> Unit)?,
    chipTrailingIcon: (@Composable (OxChip) -> Unit)?,
    bringLastIntoViewRequester: StableHolder,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    isError: Boolean,
    colors: OxChipTextFieldColors,
    keyboardOptions: KeyboardOptions,
    textFieldFocusRequester: FocusRequester,
    textFieldModifier: Modifier,
    scope: CoroutineScope,
    onSubmit: (String) -> Unit,
) {
    // Each drag writes its source field's target into this shared state before the transfer
    // begins.
    val dragState = LocalChipDragState.current
    state.chips.forEach { chip ->
        val email = chip.email
        // Clicks are turned off when the field is disabled or the chips are read-only. The caller
        // decides what a click or a long click does.
        Row(
            modifier = Modifier
                .background(chipStyle.containerColor, chipStyle.shape)
                .border(1.dp, chipStyle.borderColor, chipStyle.shape)
                .combinedClickable(
                    enabled = enabled && !readOnlyChips,
                    onLongClick = { onChipLongClick(chip) },
                    onClick = { onChipClick(chip) },
                )
                .then(
                    if (email != null && enabled && !readOnlyChips && sourceChipTarget != SourceChipTarget.Unknown) {
                        // Only chips that have an email can be dragged, and only in an enabled
                        // field with editable chips and a known source target. Every other chip
                        // gets a plain Modifier.
                        Modifier.dragAndDropSource { _ ->
                            dragState.srcChipTarget = sourceChipTarget
                            // The chip travels as serialized AddressData inside a plain string,
                            // and Move is the only action offered. When the drop completes as a
                            // Move, the chip is removed from this field, so it ends up in just one
                            // field.
                            DragAndDropTransferData(
                                transferable = DragAndDropTransferable(
                                    StringSelection(DropChipData.AddressData(chip.text, email).serialize())
                                ),
                                supportedActions = listOf(DragAndDropTransferAction.Move),
                                onTransferCompleted = { action ->
                                    if (action == DragAndDropTransferAction.Move) state.removeChip(chip)
                                },
                            )
                        }
                    } else Modifier
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The optional leading icon, the one-line label and the optional trailing icon sit 4dp
            // apart. A null icon is skipped.
            chipLeadingIcon?.invoke(chip)
            Text(chip.text, style = textStyle, color = chipStyle.textColor, maxLines = 1)
            chipTrailingIcon?.invoke(chip)
        }
    }
    // Text that is blank after trimming is not submitted. submit does not clear the input itself;
    // that is left to the caller.
    fun submit() {
        val text = value.text.trim()
        if (text.isNotEmpty()) onSubmit(text)
    }
    // onDone submits as well, for an IME action. Enter from the keyboard is already caught by the
    // key handler below. The cursor switches to the error colour while isError is set.
    BasicTextField(
        value = value,
        onValueChange = { next ->
            val last = next.text.lastOrNull()
            if (!addOnlyEnter && (last == ',' || last == ';')) {
                onValueChange(next.copy(text = next.text.dropLast(1)))
                submit()
            } else {
                onValueChange(next)
            }
        },
        modifier = textFieldModifier
            .widthIn(min = 40.dp)
            .focusRequester(textFieldFocusRequester)
            .bringIntoViewRequester(bringLastIntoViewRequester.item)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events are handled, so one press acts once. Returning true
                // consumes the key before the text field sees it.
                when (event.key) {
                    // Enter and keypad Enter are consumed even when nothing is submitted.
                    Key.Enter, Key.NumPadEnter -> {
                        submit()
                        true
                    }
                    // Backspace removes the last chip only when the text is empty, the caret is at
                    // the start, the chips are editable and at least one chip exists. Otherwise it
                    // edits the text as usual.
                    Key.Backspace -> if (value.text.isEmpty() && value.selection.start == 0 && !readOnlyChips && state.chips.isNotEmpty()) {
                        state.removeLastChip()
                        true
                    } else false
                    else -> false
                }
            },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = if (enabled) colors.textColor else colors.disabledTextColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onDone = { submit() }),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(if (isError) colors.errorCursorColor else colors.cursorColor),
    )
}
