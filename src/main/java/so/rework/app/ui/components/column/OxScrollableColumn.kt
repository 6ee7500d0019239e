/*
 * Vertical scroll containers with a desktop scrollbar pinned to the right edge, plus a helper for
 * reordering lazy-list items. Each container is a Box that holds the scrolling content and a
 * VerticalScrollbar driven by the same scroll state, so dragging the bar and scrolling the content
 * move together. ReorderableLazyListState maps item indices to the list's currently visible item
 * info and passes matching pairs to the caller's onMove.
 */
package so.rework.app.ui.components.column

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A column that scrolls vertically, with a scrollbar at its right edge.
 */
@Composable
fun OxScrollableColumn(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = Box(modifier) {
    // verticalScroll is on the inner Column, not on the Box, so the scrollbar stays fixed while
    // the content moves.
    Column(
        modifier = Modifier.verticalScroll(scrollState),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
    // As a later Box child it is drawn over the column at the end edge instead of beside it.
    VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

/**
 * A lazy column with a scrollbar at its right edge.
 */
@Composable
fun OxScrollableLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) = Box(modifier) {
    LazyColumn(state = state, content = content)
    VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

/**
 * Moves items of a lazy list: move(from, to) reports a drag of the item `from` over the item `to`;
 * onMove reorders the caller's data.
 */
@Stable
class ReorderableLazyListState(
    val listState: LazyListState,
    private val onMove: (from: LazyListItemInfo, to: LazyListItemInfo) -> Unit,
) {
    /**
     * Only visible items can be matched, and the move is dropped if either index is off screen or
     * both are the same. With items 2 to 6 visible, move(3, 5) calls onMove with the infos of
     * items 3 and 5, while move(3, 9) does nothing.
     */
    fun move(fromIndex: Int, toIndex: Int) {
        val items = listState.layoutInfo.visibleItemsInfo
        val from = items.firstOrNull { it.index == fromIndex } ?: return
        val to = items.firstOrNull { it.index == toIndex } ?: return
        if (from.index != to.index) onMove(from, to)
    }
}

@Composable
fun rememberReorderableLazyListState(
    lazyListState: LazyListState,
    onMove: (from: LazyListItemInfo, to: LazyListItemInfo) -> Unit,
): ReorderableLazyListState {
    val currentOnMove = rememberUpdatedState(onMove)
    // Keyed on the list state, so the same object survives recomposition. The wrapper calls the
    // latest onMove through rememberUpdatedState, so a new lambda takes effect without rebuilding
    // the state.
    return remember(lazyListState) { ReorderableLazyListState(lazyListState) { from, to -> currentOnMove.value(from, to) } }
}
