/*
 * Tests ChipDragAndDropTarget for the Cc field. The first three tests feed it hand-built AWT drop
 * events, then read the shared DragChipState and the field state. The last test composes a To and
 * a Cc field and checks which one claims the drag target. Each test sets srcChipTarget and
 * targetChipTarget on the drag state before onDrop reads them. Every event comes from dropEvent,
 * built on the one context in the companion object.
 */
package so.rework.app.ui.components.chiptextfield

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import so.rework.app.ui.components.chiptextfield.OxOutlinedChipTextField
import so.rework.app.ui.components.chiptextfield.core.ChipDragAndDropTarget
import so.rework.app.ui.components.chiptextfield.core.DropChipData
import so.rework.app.ui.components.chiptextfield.core.OxChip
import so.rework.app.ui.components.chiptextfield.core.OxChipTextFieldState
import so.rework.app.ui.dropdrop.DragChipState
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.SourceChipTarget
import so.rework.app.ui.theme.LocalChipDragState
import so.rework.app.ui.theme.RendaVanThemePreview
import java.awt.Point
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetContext
import java.awt.dnd.DropTargetDropEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChipDragAndDropTargetTest {
    private val dragState = DragChipState()
    private val ccField = OxChipTextFieldState()
    /**
     * Maps a dropped address to a chip, using the email as the chip text when the address has no
     * name.
     */
    private val ccTarget = ChipDragAndDropTarget(dragState, SourceChipTarget.Cc, { OxChip(it.name ?: it.email, it.email) }, ccField)
    /**
     * An address chip in the serialized text form that the drop target reads back from the
     * transferred string.
     */
    private val chip = DropChipData.AddressData("Mia Lee", "mia@example.org").serialize()

    @Test
    fun takesAnAddressChipDroppedFromAnotherField() {
        dragState.srcChipTarget = SourceChipTarget.To
        ccTarget.onStarted(dropEvent(chip))
        // A non-zero position, so the reset to Offset.Zero after the drop can be seen.
        dragState.dragPosition = Offset(40f, 12f)
        // Set by the field under the pointer while the chip is over it.
        dragState.targetChipTarget = SourceChipTarget.Cc

        assertTrue(ccTarget.onDrop(dropEvent(chip)))

        // The chip text comes from the name, so it is "Mia Lee" and not the email.
        assertEquals(listOf("Mia Lee" to "mia@example.org"), ccField.chips.map { it.text to it.email })
        // An accepted drop ends the drag: dragging is cleared and the position goes back to zero.
        assertFalse(dragState.dragging)
        assertEquals(Offset.Zero, dragState.dragPosition)
    }

    @Test
    fun refusesADropOnTheFieldTheChipCameFrom() {
        // Source and target are both Cc, the case in which the drop is refused.
        dragState.srcChipTarget = SourceChipTarget.Cc
        ccTarget.onStarted(dropEvent(chip))
        dragState.dragPosition = Offset(40f, 12f)
        dragState.targetChipTarget = SourceChipTarget.Cc

        assertFalse(ccTarget.onDrop(dropEvent(chip)))

        assertTrue(ccField.chips.isEmpty())
        // A refused drop ends the drag state the same way an accepted one does.
        assertFalse(dragState.dragging)
        assertEquals(Offset.Zero, dragState.dragPosition)
    }

    @Test
    fun refusesTextThatIsNotADraggedChip() {
        dragState.srcChipTarget = SourceChipTarget.To
        dragState.targetChipTarget = SourceChipTarget.Cc
        // A bare address string is not a serialized chip, so onDrop returns false even though
        // source and target differ.
        assertFalse(ccTarget.onDrop(dropEvent("mia@example.org")))
        assertTrue(ccField.chips.isEmpty())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theFieldUnderTheChipStaysTheTargetWhenTheOtherFieldRecomposes() = runComposeUiTest {
        setContent {
            RendaVanThemePreview {
                CompositionLocalProvider(LocalChipDragState provides dragState) {
                    Column {
                        OxOutlinedChipTextField(OxChipTextFieldState(), { null }, Modifier.testTag("to"), SourceChipTarget.To, { null })
                        OxOutlinedChipTextField(ccField, { null }, Modifier.testTag("cc"), SourceChipTarget.Cc, { null })
                    }
                }
            }
        }
        // Window-pixel bounds of the To field, taken after the first composition.
        val to = onNodeWithTag("to").fetchSemanticsNode().boundsInWindow
        // All four values change together on the UI thread, so the fields recompose against a
        // complete drag: source Cc, a chip payload, dragging on and a position at the centre of
        // To.
        runOnIdle {
            dragState.srcChipTarget = SourceChipTarget.Cc
            dragState.dragData = DragData(dragData = chip)
            dragState.dragging = true
            // AWT units, as the drop target reports them.
            dragState.dragPosition = to.center / density.density
        }
        waitForIdle()
        // The pointer is over To, so To keeps the target even though Cc, the source field, also
        // recomposes.
        assertEquals(SourceChipTarget.To, dragState.targetChipTarget)
    }

    /** An AWT drop of the given text; AWT builds no drop context without a display, so one is made by hand. */
    private fun dropEvent(text: String): DragAndDropEvent {
        // Drop at (40, 12) with MOVE as the chosen action and copy-or-move as the source actions;
        // getTransferable is overridden so the drop carries the given text with no clipboard
        // involved.
        val event = object : DropTargetDropEvent(context, Point(40, 12), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
            override fun getTransferable(): Transferable = StringSelection(text)
        }
        // The Compose event wraps the AWT one at the same point.
        return DragAndDropEvent(DragAndDropTransferAction.Move, event, Offset(40f, 12f))
    }

    /**
     * Subclassed only to reach the protected createDropTargetContext of DropTarget.
     */
    private class ContextSource : DropTarget() {
        fun context(): DropTargetContext = createDropTargetContext()
    }

    private companion object {
        /**
         * Built once, on first use, and shared by every drop event.
         * sun.misc.Unsafe.allocateInstance makes a ContextSource without running the DropTarget
         * constructor, which throws HeadlessException when there is no display.
         * createDropTargetContext is then called on that bare instance.
         */
        val context: DropTargetContext by lazy {
            val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            val unsafe = unsafeField.get(null)
            val allocate = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            (allocate.invoke(unsafe, ContextSource::class.java) as ContextSource).context()
        }
    }
}
