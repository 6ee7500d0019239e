package so.rework.app.ui.screens.vault.component.models

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The dot of a timeline node. */
data class CircleParameters(val radius: Dp, val backgroundColor: Color)

/** The line that joins a timeline node to the next one. */
data class LineParameters(val strokeWidth: Dp, val brush: Brush)
