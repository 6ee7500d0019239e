/*
 * Keeps a shared Dp state in step with the pointer's vertical position over the element, and
 * resets it to zero whenever the user scrolls.
 */
package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.trackMouseY(
    density: Density,
    mouseY: MutableState<Dp>
) {
    // There is no exit from this loop. It runs until the enclosing pointer-input coroutine is
    // cancelled. Event types other than Move and Scroll leave the state untouched.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Move -> {
                val pos = event.changes.first().position
                mouseY.value = with(density) { pos.y.toDp() }
            }
            PointerEventType.Scroll -> {
                mouseY.value = 0.dp
            }
        }
    }
}
