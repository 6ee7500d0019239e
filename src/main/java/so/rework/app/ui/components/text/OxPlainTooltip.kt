/*
 * A plain tooltip in the theme's dark colour with white content, for use inside a TooltipBox.
 */
package so.rework.app.ui.components.text

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun TooltipScope.OxPlainTooltip(content: @Composable () -> Unit) =
    PlainTooltip(containerColor = RendaVanTheme.colorScheme.font2F2F2F, contentColor = Color.White, content = content)
