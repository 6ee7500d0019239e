/*
 * Builds a chip text field for Compose: the chips held in an OxChipTextFieldState followed by a
 * text input, wrapped in a caller-supplied decoration box, plus theme defaults for chip style and
 * colors. The composable keeps the input's TextFieldValue, the field's window bounds and two drag
 * flags as remembered state. It watches the shared chip drag state to tell whether a dragged chip
 * is over the field, and hands all of this to ChipTextFieldDropContent, which draws the content.
 * Submitting text adds the chip that onSubmit returns to the state and clears the input.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.chiptextfield.util.StableHolder
import so.rework.app.ui.dropdrop.SourceChipTarget
import so.rework.app.ui.theme.LocalChipDragState
import so.rework.app.ui.theme.RendaVanTheme

/**
 * These defaults read RendaVanTheme, so they can only be called from composition.
 */
object OxChipTextFieldDefaults {
    /**
     * Chips use the unselected list-item color normally and the selected one when focused; shape
     * keeps its default of 6.dp rounded corners.
     */
    @Composable
    fun chipStyle() = OxChipStyle(
        containerColor = RendaVanTheme.colorScheme.listItemUnSelected,
        focusedContainerColor = RendaVanTheme.colorScheme.listItemSelected,
        textColor = RendaVanTheme.colorScheme.primaryText,
        borderColor = RendaVanTheme.colorScheme.mainContainerOutline,
    )

    @Composable
    fun colors() = OxChipTextFieldColors(
        textColor = RendaVanTheme.colorScheme.primaryText,
        disabledTextColor = RendaVanTheme.colorScheme.secondaryText,
        cursorColor = RendaVanTheme.colorScheme.primaryHighlight,
        errorCursorColor = RendaVanTheme.colorScheme.danger,
        placeholderColor = RendaVanTheme.colorScheme.placeholderColor,
    )
}

/**
 * A field of chips followed by an input. onSubmit turns typed text into a chip (null refuses it).
 * Fields with a sourceChipTarget other than Unknown take address chips dragged from another field
 * through onDropChip; a chip dropped on the field it came from is refused.
 */
@Composable
fun OxBasicChipTextField(
    state: OxChipTextFieldState,
    onSubmit: (String) -> OxChip?,
    modifier: Modifier = Modifier,
    sourceChipTarget: SourceChipTarget = SourceChipTarget.Unknown,
    onDropChip: ((DropChipData.AddressData) -> OxChip?)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    readOnlyChips: Boolean = readOnly,
    addOnlyEnter: Boolean = false,
    isError: Boolean = false,
    textStyle: TextStyle = RendaVanTheme.typography.bodyMedium,
    chipStyle: OxChipStyle = OxChipTextFieldDefaults.chipStyle(),
    colors: OxChipTextFieldColors = OxChipTextFieldDefaults.colors(),
    chipLeadingIcon: @Composable (OxChip) -> Unit = { EmptyChipLeadingIcon(it) },
    chipTrailingIcon: @Composable (OxChip) -> Unit = { EmptyChipTrailingIcon(it) },
    onChipClick: (OxChip) -> Unit = {},
    onChipLongClick: (OxChip) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    chipHorizontalSpacing: Dp = 4.dp,
    chipVerticalSpacing: Dp = 4.dp,
    onRequestFocus: (() -> Unit)? = null,
    textFieldModifier: Modifier = Modifier,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { PlainDecorationBox(it) },
) {
    // The drag state comes from a composition local, so every field under the same provider sees
    // the same drag.
    val dragState = LocalChipDragState.current
    // Only the density factor is kept; it scales the drag position before it is compared with the
    // bounds below.
    val density = LocalDensity.current.density
    // The typed text survives recomposition but starts empty again if the field leaves
    // composition.
    var value by remember { mutableStateOf(TextFieldValue()) }
    // Starts as Rect.Zero until the first layout sets the window bounds, and a zero rect contains
    // no point, so no drag counts as inside before then.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Both flags are passed down as MutableState holders, so the collector below can write them
    // and the content that reads them sees each change.
    val isItemInBounds = remember { mutableStateOf(false) }
    val isDroppingItem = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val textFieldFocusRequester = remember { FocusRequester() }
    // StableHolder lets the requester be passed down as a stable value.
    val bringLastIntoViewRequester = remember { StableHolder(BringIntoViewRequester()) }
    // Rebuilt only when one of its four inputs changes, so drops keep the same target object
    // across recompositions.
    val dropTarget = remember(dragState, sourceChipTarget, onDropChip, state) {
        ChipDragAndDropTarget(dragState, sourceChipTarget, onDropChip, state)
    }
    // The drop position comes in AWT units; the field's bounds are in pixels.
    LaunchedEffect(dragState, density) {
        // Reading bounds inside the flow is a state read, so a moved field is checked again
        // without restarting the effect. At density 2, a position of (100, 40) is checked as (200,
        // 80) against the window bounds, and a stopped drag clears both flags.
        snapshotFlow { Triple(dragState.dragging, dragState.dragPosition, bounds) }.collect { (dragging, position, area) ->
            isDroppingItem.value = dragging
            isItemInBounds.value = dragging && area.contains(position * density)
        }
    }
    // Bounds are taken on the outer Box, so the area covers the whole decorated field.
    Box(modifier.onGloballyPositioned { bounds = it.boundsInWindow() }) {
        // decorationBox receives all of the chip-and-input content as its inner text field.
        decorationBox {
            Box {
                // The chips' row spans the field, so a tap anywhere on it reaches the input.
                ChipTextFieldDropContent(
                    modifier = Modifier.fillMaxWidth(),
                    dragAndDropTarget = dropTarget,
                    value = value,
                    chipHorizontalSpacing = chipHorizontalSpacing,
                    chipVerticalSpacing = chipVerticalSpacing,
                    sourceChipTarget = sourceChipTarget,
                    dragState = dragState,
                    onRequestFocus = onRequestFocus,
                    isItemInBounds = isItemInBounds,
                    isDroppingItem = isDroppingItem,
                    editable = enabled && !readOnly,
                    keyboardController = LocalSoftwareKeyboardController.current,
                    state = state,
                    onValueChange = { value = it },
                    scope = scope,
                    textFieldFocusRequester = textFieldFocusRequester,
                    bringLastIntoViewRequester = bringLastIntoViewRequester,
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
                    isError = isError,
                    colors = colors,
                    keyboardOptions = keyboardOptions,
                    textFieldModifier = textFieldModifier,
                    onSubmit = { text ->
                        onSubmit(text)?.let {
                            // Both steps run only for a non-null chip, so a refused entry keeps
                            // its text for editing.
                            state.addChip(it)
                            value = TextFieldValue()
                        }
                    },
                ).invoke(this, dragState.dragData)
            }
        }
    }
}
