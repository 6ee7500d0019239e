/*
 * Fires a load callback as a lazy list nears its end.
 */
package so.rework.app.ui.components.pagedlist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter

/**
 * Calls onLoadMore each time the last visible item comes within buffer items of the list's end.
 */
@Composable
fun LazyListState.OnBottomReached(buffer: Int = 0, onLoadMore: () -> Unit) {
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    // The derived state only reports changes. For example, with 20 items and buffer 2, it turns
    // true once the last visible index reaches 17; with no visible items it is false.
    val reached = remember(this, buffer) {
        derivedStateOf {
            val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            last.index >= layoutInfo.totalItemsCount - 1 - buffer
        }
    }
    LaunchedEffect(reached) {
        // snapshotFlow skips repeated equal values, so the callback runs once per false-to-true
        // change, not on every frame spent at the bottom.
        snapshotFlow { reached.value }.filter { it }.collect { currentOnLoadMore.value() }
    }
}
