/*
 * Builds an outlined chip text field. One interaction source is shared by the outline container
 * and the basic field, so the outline follows the field's focus and error state. The container is
 * drawn behind the padded input area.
 */
package so.rework.app.ui.components.chiptextfield

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.chiptextfield.core.DropChipData
import so.rework.app.ui.components.chiptextfield.core.OxBasicChipTextField
import so.rework.app.ui.components.chiptextfield.core.OxChip
import so.rework.app.ui.components.chiptextfield.core.OxChipTextFieldState
import so.rework.app.ui.dropdrop.SourceChipTarget
import so.rework.app.ui.theme.RendaVanTheme

/**
 * OxBasicChipTextField inside a 1dp outline.
 */
@Composable
fun OxOutlinedChipTextField(
    state: OxChipTextFieldState,
    onSubmit: (String) -> OxChip?,
    modifier: Modifier = Modifier,
    sourceChipTarget: SourceChipTarget = SourceChipTarget.Unknown,
    onDropChip: ((DropChipData.AddressData) -> OxChip?)? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    // Remembered so the same source survives recomposition. A new source on each pass would drop
    // the focus state that the outline reads.
    val interactionSource = remember { MutableInteractionSource() }
    val container = OxOutlinedChipTextFieldContainer(
        enabled = enabled,
        isError = isError,
        interactionSource = interactionSource,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = RendaVanTheme.colorScheme.primaryHighlight),
        shape = RendaVanTheme.shapes.small,
    )
    OxBasicChipTextField(
        state = state,
        onSubmit = onSubmit,
        modifier = modifier,
        sourceChipTarget = sourceChipTarget,
        onDropChip = onDropChip,
        enabled = enabled,
        isError = isError,
        interactionSource = interactionSource,
    ) { innerTextField ->
        Box {
            // matchParentSize makes the outline take the size of the padded input without adding
            // to it, so the outline follows the field as chips wrap or the text grows.
            Box(Modifier.matchParentSize()) { container() }
            // The 8dp horizontal and 6dp vertical padding keeps the chips and text off the
            // outline.
            Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) { innerTextField() }
        }
    }
}
