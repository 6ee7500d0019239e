/*
 * Tests OxContextMenu in a composed window. A right-click on the wrapped content builds the menu
 * from the contextMenu lambda, and choosing an entry runs its action and closes the menu. An empty
 * list opens nothing.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanThemePreview
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class OxContextMenuTest {
    @Test
    fun rightClickShowsTheEntriesAndRunsTheChosenOne() = runComposeUiTest {
        // Records which entry actions ran, in order.
        val chosen = mutableListOf<String>()
        setContent {
            RendaVanThemePreview {
                OxContextMenu(
                    contextMenu = {
                        listOf(
                            OxContextMenuElement.ContextTextEntry("Open link") { chosen += "open" },
                            OxContextMenuElement.ContextSeparator,
                            OxContextMenuElement.ContextTextEntry("Copy link") { chosen += "copy" },
                        )
                    }
                ) {
                    Box(Modifier.size(200.dp)) { Text("message") }
                }
            }
        }
        // No menu is shown before the right-click.
        onNodeWithText("Copy link").assertDoesNotExist()
        onNodeWithText("message").performMouseInput { rightClick(center) }
        onNodeWithText("Open link").assertExists()
        onNodeWithText("Copy link").performClick()
        // Clicking one entry runs only its own action, so the list holds just "copy".
        assertEquals(listOf("copy"), chosen)
        // The menu closes after the choice.
        onNodeWithText("Open link").assertDoesNotExist()
    }

    @Test
    fun aRightClickWithNoEntriesOpensNothing() = runComposeUiTest {
        setContent {
            RendaVanThemePreview {
                OxContextMenu(contextMenu = { emptyList() }) { Box(Modifier.size(200.dp)) { Text("message") } }
            }
        }
        onNodeWithText("message").performMouseInput { rightClick(center) }
        // A shown menu would add a popup root, so exactly one root means the empty list opened no
        // popup.
        onAllNodes(isRoot()).assertCountEquals(1)
    }
}
