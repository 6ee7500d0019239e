/*
 * Draws the outlined box behind a chip text field. The class implements a composable function
 * type, so an instance can be passed wherever a `@Composable () -> Unit` is expected. Calling it
 * hands the field's enabled, error, interaction and colour state to the standard outlined
 * container.
 */
package so.rework.app.ui.components.chiptextfield

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

internal class OxOutlinedChipTextFieldContainer(
    private val enabled: Boolean,
    private val isError: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val colors: TextFieldColors,
    private val shape: Shape,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both border thicknesses are 1 dp, so focus never changes the border's width; only the
        // colours from `colors` can differ between states.
        OutlinedTextFieldDefaults.Container(
            enabled = enabled,
            isError = isError,
            interactionSource = interactionSource,
            modifier = Modifier,
            colors = colors,
            shape = shape,
            focusedBorderThickness = 1.dp,
            unfocusedBorderThickness = 1.dp
        )
    }
}
