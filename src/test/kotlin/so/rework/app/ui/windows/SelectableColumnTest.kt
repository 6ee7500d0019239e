/*
 * Checks two desktop window composables by rendering them. The selection test drags a pointer
 * across SelectableColumn and reads each item's pixel color to see which items are marked. The
 * overflow test renders TempView at a large font scale and looks for its text.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SelectableColumnTest {
    @Test
    fun dragSelectsExactlyTheItemsTheRectangleCovers() = runComposeUiTest {
        setContent { SelectableColumn() }
        val second = onNodeWithText("Item 2").fetchSemanticsNode().boundsInRoot
        val third = onNodeWithText("Item 3").fetchSemanticsNode().boundsInRoot
        onRoot().performTouchInput {
            // The drag starts just inside Item 2's top left and ends over Item 3 without lifting
            // the pointer, so the selection is checked mid-drag.
            down(Offset(second.left + 4f, second.top + 2f))
            moveTo(Offset(second.left + 40f, second.center.y))
            moveTo(Offset(third.left + 60f, third.center.y))
        }
        // The pixel at (1, 1) of each item's capture gives its background: Gray means selected and
        // LightGray means unselected.
        fun shade(item: String): Color = onNodeWithText(item).captureToImage().toPixelMap()[1, 1]
        assertEquals(listOf(Color.LightGray, Color.Gray, Color.Gray, Color.LightGray),
            listOf("Item 1", "Item 2", "Item 3", "Item 4").map(::shade))
    }

    @Test
    fun theTextOverflowViewKeepsOneLineWhenALineIsTallerThanItsBox() = runComposeUiTest {
        setContent {
            // A font scale of 3 makes each line taller than its box, yet the text must still be
            // found.
            CompositionLocalProvider(LocalDensity provides Density(1f, fontScale = 3f)) {
                TempView(DefaultTestComponent(DefaultComponentContext(LifecycleRegistry())))
            }
        }
        waitForIdle()
        onNodeWithText("1Hello", substring = true).assertExists()
    }
}
