package so.rework.app.ui.components.edittext

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp

/**
 * Border width animates toward the focused or unfocused thickness over 150 ms while enabled. The
 * color switches at once with the enabled, error and focus state.
 */
@Composable
private fun animateBorderStrokeAsState(
    enabled: Boolean,
    isError: Boolean,
    interactionSource: InteractionSource,
    colors: TextFieldColors,
    focusedBorderThickness: Dp,
    unfocusedBorderThickness: Dp
): State<BorderStroke> {
    val focused by interactionSource.collectIsFocusedAsState()
    val indicatorColor = colors.toOxTextFieldColors().indicatorColor(enabled, isError, interactionSource.collectIsFocusedAsState().value)
    val targetThickness = if (focused) focusedBorderThickness else unfocusedBorderThickness
    val animatedThickness = if (enabled) {
        animateDpAsState(targetThickness, tween(durationMillis = 150))
    } else {
        // When disabled, the width stays at the unfocused thickness whatever the focus, with no
        // animation.
        rememberUpdatedState(unfocusedBorderThickness)
    }
    // A new stroke is built on each recomposition from the current width and color.
    return rememberUpdatedState(BorderStroke(animatedThickness.value, SolidColor(indicatorColor)))
}
