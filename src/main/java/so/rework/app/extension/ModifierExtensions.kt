package so.rework.app.extension

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.awt.awtEventOrNull

/**
 * clickable with the hand cursor; a null indication draws no press effect.
 */
fun Modifier.handMouseClickable(
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    onClick: () -> Unit,
): Modifier = pointerHoverIcon(PointerIcon.Hand)
    .clickable(interactionSource = interactionSource, indication = indication, onClick = onClick)

/**
 * clickable with no press effect.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/**
 * Runs onDoubleClick on the second press of a double click. The presses are not consumed, so a
 * clickable on the same element still sees each of them.
 */
fun Modifier.onDoubleClick(onDoubleClick: () -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) { event ->
        if (event.awtEventOrNull?.clickCount == 2) onDoubleClick()
    }

fun Modifier.backgroundIf(condition: Boolean, ifTrueColor: Color, ifFalseColor: Color): Modifier =
    background(if (condition) ifTrueColor else ifFalseColor)

/**
 * Applies block only when condition holds. Inline, so the block may call composable modifiers.
 */
inline fun Modifier.runIf(condition: Boolean, block: Modifier.() -> Modifier): Modifier =
    if (condition) block() else this

/**
 * A light band sweeping across the content from left to right, over and over, while it loads.
 */
fun Modifier.summaryShimmer(): Modifier = composed {
    val transition = rememberInfiniteTransition()
    val progress = transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart))
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
        drawContent()
        val width = size.width
        val x = -width + progress.value * width * 3
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Black, Color.Black.copy(alpha = 0.45f)),
                start = Offset(x, 0f),
                end = Offset(x + width, 0f),
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}
