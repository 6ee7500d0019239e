/*
 * Builds the dot and line settings for a timeline node, using a 4 dp radius and a 2 dp stroke when
 * the caller gives none. Colours have no defaults and must always be passed.
 */
package so.rework.app.ui.screens.vault.component.defaults

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import so.rework.app.ui.screens.vault.component.models.CircleParameters
import so.rework.app.ui.screens.vault.component.models.LineParameters

object CircleParametersDefaults {
    fun circleParameters(radius: Dp = 4.dp, backgroundColor: Color): CircleParameters = CircleParameters(radius, backgroundColor)
}

object LineParametersDefaults {
    /** A line fading from [startColor] at the top to [endColor] at the bottom. */
    fun linearGradient(strokeWidth: Dp = 2.dp, startColor: Color, endColor: Color): LineParameters =
        LineParameters(strokeWidth, Brush.verticalGradient(listOf(startColor, endColor)))
}
