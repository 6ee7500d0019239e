/*
 * Holds a message's styled text and its measured layout, and derives from them the dp boxes drawn
 * over each annotated span, one box per text line the span covers. The layout arrives through
 * updateLayoutResult and the container size through the modifier's global-position callback. Until
 * both are set, the box list stays empty. Because these fields are Compose state, overlayBoxRects
 * is recomputed whenever the layout or the size changes.
 */
package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toSize

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.model.chat.MentionMember

class ChatMessageTextState(
    initialAnnotatedString: AnnotatedString,
    val account: AccountEntity?,
    val mentionMembers: List<MentionMember>,
    val density: Density,
) {
    var annotatedString by mutableStateOf(initialAnnotatedString)
        private set
    var layoutResult by mutableStateOf<TextLayoutResult?>(null)
        private set
    /**
     * Serves only as a readiness gate: while the size is zero, the overlay list stays empty.
     */
    private var containerSize by mutableStateOf(Size.Zero)

    val overlayBoxRects: State<List<AnnotationRect>> = derivedStateOf {
        val layout = layoutResult ?: return@derivedStateOf emptyList()
        if (containerSize == Size.Zero) return@derivedStateOf emptyList()

        annotatedString.getStringAnnotations(0, annotatedString.length).flatMap { annotation ->
            val startLine = layout.getLineForOffset(annotation.start)
            // end is exclusive: at a soft wrap it already lies on the next line.
            val endLine = layout.getLineForOffset(annotation.end - 1)
            // The annotation item is read as an index into mentionMembers. A non-numeric or
            // out-of-range item leaves member null.
            val member = annotation.item.toIntOrNull()
                ?.let { mentionMembers.getOrNull(it)?.member }
            // isMe needs a PERSON tag and needs the member's email to equal the account's.
            val isMe = annotation.tag == "PERSON" && member?.emailAddress == account?.emailAddress

            (startLine..endLine).mapNotNull { line ->
                val left = if (line == startLine) {
                    layout.getBoundingBox(annotation.start).left
                } else {
                    layout.getLineLeft(line)
                }
                val right = if (line == endLine) {
                    layout.getBoundingBox(annotation.end - 1).right
                } else {
                    layout.getLineRight(line)
                }
                val top = layout.getLineTop(line)
                val bottom = layout.getLineBottom(line)
                // Pads the box by 1px on the left and 4px on the right, and trims 1px from the
                // bottom, before toDpRect adds its dp padding.
                val rect = Rect(left + 1, top, right + 4, bottom - 1)
                val dpRect = rect.toDpRect(density)

                if (annotation.tag == "PERSON") {
                    // Keeps a line's rect only if its text occurs in "@name ". A null member or a
                    // mismatch drops that rect. The text is read under the glyphs' own box, not the
                    // padded one, whose right edge would reach into the next word.
                    val displayText = extractTextInRect(annotatedString, layout, Rect(left, top, right, bottom))
                    member?.displayName?.takeIf { name ->
                        "@$name ".contains(displayText)
                    }?.let {
                        AnnotationRect(annotation, dpRect, displayText, isMe)
                    }
                } else {
                    // Other tags keep a rect on every line, labelled with the annotation item
                    // rather than the visible text.
                    AnnotationRect(annotation, dpRect, annotation.item, isMe)
                }
            }
        }
    }

    fun updateLayoutResult(value: TextLayoutResult) {
        layoutResult = value
    }

    val modifier: Modifier
        get() = Modifier.onGloballyPositioned { coordinates ->
            if (coordinates.size.width != 0 && coordinates.size.height != 0) {
                // Only non-zero sizes are stored, so a zero measurement never resets the gate.
                containerSize = coordinates.size.toSize()
            }
        }
}
