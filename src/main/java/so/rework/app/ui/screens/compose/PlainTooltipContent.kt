/*
 * Wraps a label composable inside a Material 3 PlainTooltip, returning it as TooltipScope content.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable

private fun plainTooltipContent(tooltipLabel: @Composable () -> Unit): @Composable TooltipScope.() -> Unit =
    { PlainTooltip { tooltipLabel() } }
