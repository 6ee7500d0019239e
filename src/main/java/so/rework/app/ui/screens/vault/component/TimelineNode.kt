/*
 * Lays out one timeline entry as a Box that wraps its content. When line parameters are given, it
 * draws a vertical line behind that content. The circle radius sets both the line's x position and
 * the content's minimum height.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import so.rework.app.ui.screens.vault.component.models.CircleParameters
import so.rework.app.ui.screens.vault.component.models.LineParameters

@Composable
fun TimelineNode(
    circleParameters: CircleParameters,
    lineParameters: LineParameters? = null,
    content: @Composable BoxScope.(Modifier) -> Unit
) {
    // The lambda is remembered per parameter pair, so it is rebuilt only when either parameter
    // changes.
    val drawer: DrawScope.() -> Unit = remember(circleParameters, lineParameters) {
        {
            val circleRadiusInPx: Float = circleParameters.radius.toPx()

            // Vertical line through the full height, offset horizontally by the circle radius
            lineParameters?.let {
                drawLine(
                    brush = lineParameters.brush,
                    start = Offset(x = circleRadiusInPx, y = 0f),
                    end = Offset(x = circleRadiusInPx, y = size.height),
                    strokeWidth = lineParameters.strokeWidth.toPx()
                )
            }
        }
    }
    Box(
        modifier = Modifier
            .wrapContentSize()
            .drawBehind(drawer)
    ) {
        // The content gets a minimum height of twice the radius, so radius 8.dp gives 16.dp; the
        // caller must apply this Modifier.
        content(
            Modifier
                .defaultMinSize(minHeight = circleParameters.radius * 2)
        )
    }
}
