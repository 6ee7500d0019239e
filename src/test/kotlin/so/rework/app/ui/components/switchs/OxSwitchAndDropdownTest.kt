/*
 * Tests OxSwitch and OxExposedDropdownMenuBox as controlled components. Each shows the value its
 * caller passes in and reports a change through a callback. The callback writes a mutableStateOf,
 * which recomposes the component with the new value.
 */
package so.rework.app.ui.components.switchs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.dropdowns.OxExposedDropdownMenuBox
import so.rework.app.ui.theme.RendaVanThemePreview
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class OxSwitchAndDropdownTest {
    @Test
    fun switchFlipsTheValueItsCallerHolds() = runComposeUiTest {
        // Held outside the composition as snapshot state, so the write from the callback triggers
        // recomposition.
        var chatEnabled by mutableStateOf(false)
        setContent { RendaVanThemePreview { OxSwitch(checked = chatEnabled, onCheckedChange = { chatEnabled = it }) } }
        // The switch is the only toggleable node, and clicking it calls onCheckedChange(true).
        onNode(isToggleable()).assertIsOff().performClick()
        assertTrue(chatEnabled)
        // The switch shows On only after recomposing with the new value, so it reflects the
        // caller's state.
        onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun exposedDropdownSetsTheChosenValue() = runComposeUiTest {
        var level by mutableStateOf("Info")
        setContent {
            RendaVanThemePreview {
                Column(Modifier.width(300.dp)) {
                    // The content lambda receives dismiss, which each item calls after setting
                    // level so the menu closes.
                    OxExposedDropdownMenuBox(value = level) { dismiss ->
                        listOf("Info", "Debug", "Verbose").forEach { option ->
                            OxDropdownMenuItem(text = option, onClick = {
                                level = option
                                dismiss()
                            })
                        }
                    }
                    Text("below")
                }
            }
        }
        // The menu starts closed, so none of its items exist.
        onNodeWithText("Debug").assertDoesNotExist()
        // The box shows the current value, "Info", and clicking it opens the menu.
        onNodeWithText("Info").performClick()
        onNodeWithText("Debug").performClick()
        assertEquals("Debug", level)
        // After dismiss the menu is gone, yet "Debug" is still found as the box's new value.
        onNodeWithText("Verbose").assertDoesNotExist()
        onNodeWithText("Debug").assertExists()
    }
}
