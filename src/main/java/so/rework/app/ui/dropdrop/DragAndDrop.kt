/*
 * Implements dragging within one window through the DragState from LocalDragState. DragTarget
 * writes the drag's data, view and pointer position into that state, DragContainer reads it to
 * draw the view, and DropContainer compares the position with its own bounds. Every position is in
 * window coordinates: DragTarget adds its window origin to the gesture's local offset, and
 * DragContainer subtracts its own origin to place the view. The view only shows under a
 * DragContainer that shares the same DragState.
 */
package so.rework.app.ui.dropdrop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.zIndex
import so.rework.app.ui.theme.LocalDragState

/**
 * Area inside which items can be dragged: draws the dragged item's view under the pointer, above
 * the content.
 */
@Composable
fun DragContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val state = LocalDragState.current
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The origin is updated after every placement, so the view stays under the pointer when the
    // container moves.
    Box(modifier.onGloballyPositioned { origin = it.positionInWindow() }) {
        content()
        val dragged = state.draggableContent
        // Both must be set; DragTarget sets the content before it sets dragging.
        if (state.dragging && dragged != null) {
            Box(
                Modifier.zIndex(1f).graphicsLayer {
                    // For example, a pointer at (300, 200) in the window over a container at (100,
                    // 50) gives a translation of (200, 150), which puts the view's top-left corner
                    // at the pointer.
                    translationX = state.dragPosition.x - origin.x
                    translationY = state.dragPosition.y - origin.y
                }
            ) { dragged() }
        }
    }
}

/**
 * Makes content draggable when canDragAndDrop: a drag takes its data from onDrag and shows
 * placeholderView under the pointer until it is released.
 */
@Composable
fun DragTarget(
    modifier: Modifier = Modifier,
    canDragAndDrop: Boolean,
    onDrag: () -> DragData,
    placeholderView: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val state = LocalDragState.current
    // The pointerInput block restarts only when canDragAndDrop or state changes, so the lambdas
    // are read through updated states to call the latest ones.
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentPlaceholder by rememberUpdatedState(placeholderView)
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier
            .onGloballyPositioned { origin = it.positionInWindow() }
            .pointerInput(canDragAndDrop, state) {
                // With dragging turned off, no gestures are detected; toggling the flag restarts
                // the block because it is a key.
                if (!canDragAndDrop) return@pointerInput
                // Clears everything except dragPosition, which keeps its last value until the next
                // drag start overwrites it.
                fun end() {
                    state.dragging = false
                    state.dragData = null
                    state.draggableContent = null
                }
                // On start, the data and the view are set before dragging turns true, so watchers
                // that react to dragging already find them.
                detectDragGestures(
                    onDragStart = { offset ->
                        state.dragData = currentOnDrag()
                        state.draggableContent = { currentPlaceholder() }
                        state.dragPosition = origin + offset
                        state.dragging = true
                    },
                    onDragEnd = ::end,
                    onDragCancel = ::end,
                ) { change, amount ->
                    change.consume()
                    // Each move adds its delta, so the position stays in window coordinates from
                    // the start point onwards.
                    state.dragPosition += amount
                }
            }
    ) { content() }
}

/**
 * Watches drags over content. While a drag is inside, onDragPositionChanged tells whether the
 * pointer is in a scroll zone (within threshold of the top, or autoScrollThreshold of the bottom),
 * with the dragged data; entering a zone calls onScroll with its direction. When the drag leaves
 * or ends, onDragPositionChanged(false, null) is called once.
 */
@Composable
fun DropContainer(
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    onScroll: (ScrollDirection) -> Unit,
    autoScrollThreshold: Int,
    threshold: Int,
    onDragPositionChanged: (isScrollable: Boolean, Any?) -> Unit,
    content: @Composable () -> Unit,
) {
    val state = LocalDragState.current
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val currentOnScroll by rememberUpdatedState(onScroll)
    val currentOnChanged by rememberUpdatedState(onDragPositionChanged)
    // A change of any key restarts the watcher and resets inside and lastDirection; a disabled
    // container watches nothing.
    LaunchedEffect(enable, state, autoScrollThreshold, threshold) {
        if (!enable) return@LaunchedEffect
        var inside = false
        var lastDirection = ScrollDirection.None
        // Emits whenever the drag flag, the pointer position or this container's bounds change.
        snapshotFlow { Triple(state.dragging, state.dragPosition, bounds) }.collect { (dragging, position, area) ->
            if (dragging && area.contains(position)) {
                // For example, with a top of 100, a bottom of 600, a threshold of 40 and an
                // autoScrollThreshold of 60, y = 120 gives Up, y = 550 gives Down and y = 300
                // gives None.
                val direction = scrollDirectionOf(position.y, area, threshold, autoScrollThreshold)
                inside = true
                // Called on every emission while inside, not only when the zone changes.
                currentOnChanged(direction != ScrollDirection.None, state.dragData)
                // onScroll fires only on entering a zone; moving straight from Up to Down calls it
                // again.
                if (direction != lastDirection && direction != ScrollDirection.None) currentOnScroll(direction)
                lastDirection = direction
            } else if (inside) {
                inside = false
                lastDirection = ScrollDirection.None
                currentOnChanged(false, null)
            }
        }
    }
    Box(modifier.onGloballyPositioned { bounds = it.boundsInWindow() }) { content() }
}

/**
 * Up is checked first, so when the two zones overlap in a short area, Up wins.
 */
internal fun scrollDirectionOf(y: Float, area: Rect, threshold: Int, autoScrollThreshold: Int): ScrollDirection = when {
    y < area.top + threshold -> ScrollDirection.Up
    y > area.bottom - autoScrollThreshold -> ScrollDirection.Down
    else -> ScrollDirection.None
}
