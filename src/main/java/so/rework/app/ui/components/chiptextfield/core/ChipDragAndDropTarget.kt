/*
 * Keeps a shared DragChipState in step with an AWT drag over this field and, on a drop, turns the
 * dragged string into a chip. onStarted fills the state, onMoved updates the pointer position,
 * onDrop checks the source, the target and the payload before adding a chip, and onEnded clears
 * the flags and both chip targets.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import java.awt.datatransfer.DataFlavor.stringFlavor
import java.awt.dnd.DropTargetDragEvent
import so.rework.app.ui.dropdrop.DragChipState
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.SourceChipTarget

/**
 * AWT drag-and-drop target that accepts an address chip being dropped onto this chip text field.
 *
 * It records the dragged data and position on [dragState], turns the dropped data into a chip
 * through [onDropChip] and adds it to [state], and resets the dragging flag and position once the
 * dropped data has been read.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class ChipDragAndDropTarget(
    private val dragState: DragChipState,
    private val sourceChipTarget: SourceChipTarget,
    private val onDropChip: ((DropChipData.AddressData) -> OxChip?)?,
    private val state: OxChipTextFieldState,
) : DragAndDropTarget {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onStarted(event: DragAndDropEvent) {
        // Only string payloads are tracked; for any other flavor the shared state is left as it
        // was and no drag is recorded.
        if (!event.awtTransferable.isDataFlavorSupported(stringFlavor)) return
        val data = event.awtTransferable.getTransferData(stringFlavor)
        dragState.dragData = DragData(dragData = data)
        dragState.dragging = true
        dragState.dragPosition = Offset.Zero
        dragState.draggableContent = null
        // The target starts empty and is set by ChipTextFieldDropContent's side effect while the
        // item is over a field; srcChipTarget is left untouched here.
        dragState.targetChipTarget = null
    }

    override fun onEnded(event: DragAndDropEvent) {
        dragState.dragging = false
        dragState.dragPosition = Offset.Zero
        dragState.targetChipTarget = null
        // Clearing srcChipTarget here means the next drag starts with no source recorded.
        dragState.srcChipTarget = null
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onMoved(event: DragAndDropEvent) {
        // Position comes only from an AWT DropTargetDragEvent; any other native event keeps the
        // last position.
        val dragEvent = event.nativeEvent as? DropTargetDragEvent ?: return
        if (!event.awtTransferable.isDataFlavorSupported(stringFlavor)) return
        // A null location falls back to 0, so such a move yields Offset(0, 0).
        val x = dragEvent.location?.x ?: 0
        val y = dragEvent.location?.y ?: 0
        dragState.dragPosition = Offset(x.toFloat(), y.toFloat())
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // A field whose target is Unknown never accepts a drop.
        if (sourceChipTarget == SourceChipTarget.Unknown) return false
        // The target is non-null only while some field is marked as in bounds and dropping, so a
        // release outside every field is refused here.
        val target = dragState.targetChipTarget ?: return false

        try {
            val data = event.awtTransferable.getTransferData(stringFlavor)
            if (data !is String) return false

            val source = dragState.srcChipTarget

            // Dropping back on the field the chip came from is refused, so the chip is not added
            // to its own list again.
            if (target == source) {
                return false
            }

            val deserializedData = DropChipData.AddressData.deserialize(data) ?: return false

            // With no onDropChip, or when it returns null, no chip is added, yet the drop still
            // returns true.
            val chip = onDropChip?.invoke(deserializedData)

            if (chip != null) {
                state.addChip(chip)
            }
        } finally {
            // Runs on every exit from the try, including each early false and an exception from
            // getTransferData, so a refused drop does not leave dragging set.
            dragState.dragging = false
            dragState.dragPosition = Offset.Zero
        }

        dragState.dragging = false
        dragState.dragPosition = Offset.Zero
        return true
    }
}
