package so.rework.app.ui.dropdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.ninefolders.hd3.domain.model.virtual.Account

/**
 * What a drag inside one window carries: its data, where the pointer is (in window coordinates)
 * and the view drawn under it.
 */
open class DragState {
    var dragging by mutableStateOf(false)
    var dragData by mutableStateOf<DragData?>(null)
    var dragPosition by mutableStateOf(Offset.Zero)
    var draggableContent by mutableStateOf<(@Composable () -> Unit)?>(null)
}

/**
 * A drag of address chips, with the chip fields it leaves and enters.
 */
class DragChipState : DragState() {
    var srcChipTarget by mutableStateOf<SourceChipTarget?>(null)
    var targetChipTarget by mutableStateOf<SourceChipTarget?>(null)
}

enum class MimeType { MESSAGE }

/**
 * The dragged thing: a conversation (or, when null, the selection) of the given accounts for
 * MESSAGE drags, or the transferred text of a chip drag, which has no mime type.
 */
data class DragData(
    val mimeType: MimeType? = null,
    val dragData: Any?,
    val accounts: List<Account> = emptyList(),
)

enum class SourceChipTarget { Unknown, To, Cc, Bcc }

enum class ScrollDirection { Up, Down, None }
