/*
 * Draws a custom checkbox. OxCheckbox and OxTriStateCheckbox each turn their input into a
 * ToggleableState and attach the matching toggle semantics and click handling to the modifier.
 * Both then pass everything to CheckboxBox, which only draws. The box is filled with the checked
 * colour for On and Indeterminate and only outlined for Off. Colours come from OxCheckboxDefaults
 * unless the caller passes its own.
 */
package so.rework.app.ui.components.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

@Immutable
data class OxCheckboxColors(
    val checkedColor: Color,
    val uncheckedColor: Color,
    val checkmarkColor: Color,
)

object OxCheckboxDefaults {
    /**
     * This is composable because the default colours read the current theme.
     */
    @Composable
    fun colors(
        checkedColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
        uncheckedColor: Color = RendaVanTheme.colorScheme.secondaryText,
        checkmarkColor: Color = Color.White,
    ) = OxCheckboxColors(checkedColor, uncheckedColor, checkmarkColor)
}

/**
 * A box of the given size: filled with a check mark when checked, outlined when not.
 */
@Composable
fun OxCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 20.dp,
    isRound: Boolean = false,
    colors: OxCheckboxColors = OxCheckboxDefaults.colors(),
) = CheckboxBox(
    state = ToggleableState(checked),
    modifier = modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
    enabled = enabled,
    size = size,
    isRound = isRound,
    colors = colors,
)

/**
 * Indeterminate draws a dash in the filled box.
 */
@Composable
fun OxTriStateCheckbox(
    state: ToggleableState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 20.dp,
    colors: OxCheckboxColors = OxCheckboxDefaults.colors(),
) = CheckboxBox(
    state = state,
    modifier = modifier.triStateToggleable(state, enabled = enabled, role = Role.Checkbox, onClick = onClick),
    enabled = enabled,
    size = size,
    isRound = false,
    colors = colors,
)

@Composable
private fun CheckboxBox(
    state: ToggleableState,
    modifier: Modifier,
    enabled: Boolean,
    size: Dp,
    isRound: Boolean,
    colors: OxCheckboxColors,
) {
    // The corner radius is a fifth of the side, for example 4dp for the default 20dp box, so the
    // rounding scales with the size.
    val shape = if (isRound) CircleShape else RoundedCornerShape(size / 5)
    // On and Indeterminate both count as on, so both get the filled background.
    val on = state != ToggleableState.Off
    // The caller's modifier, which already carries the toggle handling, comes first. A disabled
    // box draws at 40% opacity, including the fill, the border and the mark.
    Box(
        modifier = modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.4f)
            .then(
                if (on) Modifier.background(colors.checkedColor, shape)
                else Modifier.border(1.5.dp, colors.uncheckedColor, shape)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The mark is inset by a tenth of the side on each edge, 2dp in a 20dp box, which leaves
        // 16dp for the icon. On shows a check and Indeterminate shows a dash.
        if (on) {
            Icon(
                imageVector = if (state == ToggleableState.On) Icons.Default.Check else Icons.Default.Remove,
                contentDescription = null,
                tint = colors.checkmarkColor,
                modifier = Modifier.padding(size / 10),
            )
        }
    }
}
