/*
 * Lays out one chip text field as a FlowRow that holds the chips and the input, and registers that
 * row both as a drop target through ChipDragAndDropTarget and as a pointer handler for focus and
 * taps. While a drag is under way it writes this field's SourceChipTarget into the shared
 * DragChipState whenever the item is in bounds and dropping, and clears it otherwise.
 * ChipDragAndDropTarget.onDrop then accepts a drop only if that target is set and differs from the
 * source.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import so.rework.app.ui.components.chiptextfield.util.StableHolder
import so.rework.app.ui.dropdrop.DragChipState
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.SourceChipTarget

/**
 * Full body of the ChipTextField: the flow row of committed chips followed by the live input.
 *
 * Owns the drop registration, pointer focus intent and the chip rendering.
 */
internal class ChipTextFieldDropContent(
    private val modifier: Modifier,
    private val dragAndDropTarget: ChipDragAndDropTarget,
    private val value: TextFieldValue,
    private val chipHorizontalSpacing: Dp,
    private val chipVerticalSpacing: Dp,
    private val sourceChipTarget: SourceChipTarget,
    private val dragState: DragChipState,
    private val onRequestFocus: (() -> Unit)?,
    private val isItemInBounds: MutableState<Boolean>,
    private val isDroppingItem: MutableState<Boolean>,
    private val editable: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val state: OxChipTextFieldState,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val scope: CoroutineScope,
    private val textFieldFocusRequester: FocusRequester,
    private val bringLastIntoViewRequester: StableHolder,
    private val addOnlyEnter: Boolean,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val readOnlyChips: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val onChipClick: (OxChip) -> Unit,
    private val onChipLongClick: (OxChip) -> Unit,
    private val textStyle: TextStyle,
    private val chipStyle: OxChipStyle,
    private val chipLeadingIcon: (@Composable (OxChip) -> Unit)?,
    private val chipTrailingIcon: (@Composable (OxChip) -> Unit)?,
    private val isError: Boolean,
    private val colors: OxChipTextFieldColors,
    private val keyboardOptions: KeyboardOptions,
    private val textFieldModifier: Modifier,
    private val onSubmit: (String) -> Unit,
) {
    // dragData comes from the caller and decides, on each composition, whether the drop-target
    // side effect is registered.
    @Composable
    operator fun invoke(dropChipContainer: BoxScope, dragData: DragData?) {
        // The side effect exists only during a drag and only for a field with a known target,
        // which matches onDrop refusing every drop on an Unknown target.
        if (dragData != null && sourceChipTarget != SourceChipTarget.Unknown) {
            // Marks this field as the drop target while a dragged item is over it.
            val updateDropTarget: () -> Unit =
                remember(dragState, sourceChipTarget, onRequestFocus) {
                    {
                        // Both flags are MutableState values read when the lambda runs, not when
                        // it is remembered, so the closure sees their current values after each
                        // composition.
                        if (isItemInBounds.value && isDroppingItem.value) {
                            // Setting the target is what lets onDrop pass its targetChipTarget
                            // check for this field; onRequestFocus is invoked on every run of the
                            // side effect while both flags hold.
                            dragState.targetChipTarget = sourceChipTarget
                            onRequestFocus?.invoke()
                        } else if (dragState.targetChipTarget == sourceChipTarget) {
                            // Cleared once the item leaves this field or stops dropping, so a
                            // release outside the field is refused; another field's target stays.
                            dragState.targetChipTarget = null
                        }
                    }
                }
            // SideEffect runs after every successful composition, so the target follows the two
            // flags each time this field recomposes, not just once.
            SideEffect(updateDropTarget)
        }

        // The drop target covers the whole row, so a drop over any chip or over the input reaches
        // ChipDragAndDropTarget. Because shouldStartDragAndDrop always returns true, every drag
        // session is offered to it, and its own flavor and target checks decide whether to accept.
        // pointerInput is keyed on value, so a new ChipTextFieldPointerHandler is started whenever
        // the text or the selection changes, and the handler always works with the current value.
        FlowRow(
            modifier =
                modifier
                    .dragAndDropTarget(
                        target = dragAndDropTarget,
                        shouldStartDragAndDrop = { true },
                    ).pointerInput(
                        key1 = value,
                        block =
                            ChipTextFieldPointerHandler(
                                editable = editable,
                                keyboardController = keyboardController,
                                state = state,
                                value = value,
                                onValueChange = onValueChange,
                                scope = scope,
                                textFieldFocusRequester = textFieldFocusRequester,
                                bringLastIntoViewRequester = bringLastIntoViewRequester,
                            ),
                    ),
            horizontalArrangement = Arrangement.spacedBy(chipHorizontalSpacing),
            verticalArrangement = Arrangement.spacedBy(chipVerticalSpacing, Alignment.CenterVertically),
        ) {
            // The chips and the input are emitted as children of the FlowRow, so they wrap
            // together using the spacing above. The same focus requester and scroll holder are
            // passed here as to the pointer handler, so taps on the row and typing in the input
            // act on one text field.
            ChipItemsContent(
                sourceChipTarget = sourceChipTarget,
                state = state,
                addOnlyEnter = addOnlyEnter,
                enabled = enabled,
                readOnly = readOnly,
                readOnlyChips = readOnlyChips,
                interactionSource = interactionSource,
                onChipClick = onChipClick,
                onChipLongClick = onChipLongClick,
                textStyle = textStyle,
                chipStyle = chipStyle,
                chipLeadingIcon = chipLeadingIcon,
                chipTrailingIcon = chipTrailingIcon,
                bringLastIntoViewRequester = bringLastIntoViewRequester,
                value = value,
                onValueChange = onValueChange,
                isError = isError,
                colors = colors,
                keyboardOptions = keyboardOptions,
                textFieldFocusRequester = textFieldFocusRequester,
                textFieldModifier = textFieldModifier,
                scope = scope,
                onSubmit = onSubmit,
            )
        }
    }
}
