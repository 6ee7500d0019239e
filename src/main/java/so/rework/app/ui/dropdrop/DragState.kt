package so.rework.app.ui.dropdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * What a drag inside one window carries: its data, where the pointer is and the view drawn under it.
 */
open class DragState {
    var dragging by mutableStateOf(false)
    var dragData by mutableStateOf<DragData?>(null)
    var dragPosition by mutableStateOf(Offset.Zero)
    var dragOffset by mutableStateOf(Offset.Zero)
    var draggableContent by mutableStateOf<(@Composable () -> Unit)?>(null)
}

/**
 * A drag of address chips, with the chip fields it leaves and enters.
 */
class DragChipState : DragState() {
    var srcChipTarget by mutableStateOf<SourceChipTarget?>(null)
    var targetChipTarget by mutableStateOf<SourceChipTarget?>(null)
}

data class DragData(val dragData: Any?)

enum class SourceChipTarget { Unknown, To, Cc, Bcc }
