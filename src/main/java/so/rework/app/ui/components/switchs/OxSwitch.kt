package so.rework.app.ui.components.switchs

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import so.rework.app.ui.theme.RendaVanTheme

/**
 * On/off switch; the caller holds the value and gets the new one through onCheckedChange.
 */
@Composable
fun OxSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = Switch(
    checked = checked,
    onCheckedChange = onCheckedChange,
    modifier = if (enabled) modifier.pointerHoverIcon(PointerIcon.Hand) else modifier,
    enabled = enabled,
    colors = SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = RendaVanTheme.colorScheme.primaryHighlight,
        checkedBorderColor = RendaVanTheme.colorScheme.primaryHighlight,
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = RendaVanTheme.colorScheme.secondaryButtonBorder,
        uncheckedBorderColor = RendaVanTheme.colorScheme.secondaryButtonBorder,
    ),
)
