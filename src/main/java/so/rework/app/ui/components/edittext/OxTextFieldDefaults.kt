/*
 * Supplies the decoration pieces for the Ox text fields, built on material's text field
 * decoration. DecorationBox forwards every argument unchanged to TextFieldDefaults.DecorationBox,
 * and ContainerBox is a composable a caller can pass as its container. ContainerBox fills the
 * shape with the container colour and outlines it with a stroke from animateBorderStrokeAsState.
 * Both colours come from converting the material TextFieldColors through toOxTextFieldColors, so
 * the same enabled, error and focus state picks both the fill and the border.
 */
package so.rework.app.ui.components.edittext

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The decoration of the Ox text fields: material's layout of label, placeholder, icons and
 * supporting text over ContainerBox, a filled box with a border in the indicator colour.
 */
object OxTextFieldDefaults {
    /**
     * container has no default here, unlike the other slots, so every caller must pass one, for
     * example a ContainerBox.
     */
    @Composable
    fun DecorationBox(
        value: String,
        innerTextField: @Composable () -> Unit,
        enabled: Boolean,
        singleLine: Boolean,
        visualTransformation: VisualTransformation,
        interactionSource: InteractionSource,
        isError: Boolean = false,
        label: @Composable (() -> Unit)? = null,
        placeholder: @Composable (() -> Unit)? = null,
        leadingIcon: @Composable (() -> Unit)? = null,
        trailingIcon: @Composable (() -> Unit)? = null,
        prefix: @Composable (() -> Unit)? = null,
        suffix: @Composable (() -> Unit)? = null,
        supportingText: @Composable (() -> Unit)? = null,
        shape: Shape,
        colors: TextFieldColors,
        contentPadding: PaddingValues,
        container: @Composable () -> Unit,
    ) = TextFieldDefaults.DecorationBox(
        value = value,
        innerTextField = innerTextField,
        enabled = enabled,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        isError = isError,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        prefix = prefix,
        suffix = suffix,
        supportingText = supportingText,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
        container = container,
    )

    /**
     * Draws no content of its own. Both thicknesses default to 1dp, so unless a caller overrides
     * them, focus changes only the border colour and not its width.
     */
    @Composable
    fun ContainerBox(
        enabled: Boolean,
        isError: Boolean,
        interactionSource: InteractionSource,
        colors: TextFieldColors,
        shape: Shape,
        focusedBorderThickness: Dp = 1.dp,
        unfocusedBorderThickness: Dp = 1.dp,
    ) {
        // Focus is read here only for the fill colour; the border helper collects focus again on
        // its own.
        val focused by interactionSource.collectIsFocusedAsState()
        // Read through a delegate, so each animation frame that changes the stroke recomposes this
        // box and redraws the border.
        val border by animateBorderStrokeAsState(enabled, isError, interactionSource, colors, focusedBorderThickness, unfocusedBorderThickness)
        // The Box has no children and no size modifier, so it takes whatever size the surrounding
        // layout gives it; background and border are both drawn in shape.
        Box(
            Modifier
                .background(colors.toOxTextFieldColors().containerColor(enabled, isError, focused), shape)
                .border(border, shape)
        )
    }
}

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
    // Drives only the width target below.
    val focused by interactionSource.collectIsFocusedAsState()
    // The colour takes its focus from a second collection over the same interaction source, so it
    // follows the same focus changes as focused.
    val indicatorColor = colors.toOxTextFieldColors().indicatorColor(enabled, isError, interactionSource.collectIsFocusedAsState().value)
    // With a focused thickness of 2dp and an unfocused one of 1dp, gaining focus targets 2dp and
    // losing it heads back to 1dp.
    val targetThickness = if (focused) focusedBorderThickness else unfocusedBorderThickness
    // The branches call different state holders, so turning enabled back on creates a fresh
    // animation whose first value is the current target, with no animated jump.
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
