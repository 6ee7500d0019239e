/*
 * Turns pixel text boxes into padded dp rectangles and reads back the text lying under a box. The
 * state class uses both on every line rect of an annotation.
 */
package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp

import kotlin.math.max
import kotlin.math.min

internal fun Rect.toDpRect(density: Density?): DpRect {
    return if (density != null) {
        with(density) {
            // Pads the box so its top rises by 1dp and its bottom drops by 3dp, making the dp rect
            // 4dp taller than the pixel box.
            DpRect(
                left = left.toDp(),
                top = (top.toDp() - 1.dp),
                right = right.toDp(),
                bottom = bottom.toDp() + 3.dp
            )
        }
    } else {
        // Fallback if density is not available
        DpRect(
            0.dp, 0.dp, 0.dp, 0.dp
        )
    }
}

internal fun extractTextInRect(
    annotatedText: AnnotatedString,
    layout: TextLayoutResult,
    rect: Rect,
): String {
    // Both ends are sampled on the box's vertical midline, so they land on the line the box
    // covers.
    val y = (rect.top + rect.bottom) / 2
    val startIndex = layout.getOffsetForPosition(Offset(rect.left, y))
    val endIndexRaw = layout.getOffsetForPosition(Offset(rect.right, y))

    // Adding 1 puts the character at the right-edge offset inside the exclusive end, capped at the
    // text length. For example, offsets 3 and 7 give substring(3, 8).
    val endIndex = minOf(endIndexRaw + 1, annotatedText.text.length)

    // 최종적으로 min, max를 사용하여 유효한 범위 보장
    val finalStartIndex = min(startIndex, endIndex)
    val finalEndIndex = max(startIndex, endIndex)

    return annotatedText.text.substring(finalStartIndex, finalEndIndex)
}
