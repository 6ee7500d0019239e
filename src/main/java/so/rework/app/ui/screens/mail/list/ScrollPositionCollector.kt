/*
 * Turns each emitted pair of first visible index and scroll offset into an approximate pixel delta
 * since the previous pair, then reports index, delta and item count to trackListScroll. The
 * previous values live in caller-owned MutableStates, so the first delta is measured against
 * whatever they hold initially.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(private val lazyListState: LazyListState, private val component: MailListComponent, private val previousFirstVisibleItemIndex: MutableState<Int>, private val previousFirstVisibleItemScrollOffset: MutableState<Int>) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisibleItemIndex, firstVisibleItemScrollOffset) = value
        // With no visible items the size is 0, so only the offset change counts.
        val roughItemSize = lazyListState.layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 0
        val scrollOffset = firstVisibleItemScrollOffset -
            previousFirstVisibleItemScrollOffset.value
        // E.g. item 3 offset 40 to item 5 offset 10 with 100-px items gives 2*100 + (10-40) = 170.
        val firstVisibleItemDelta =
            firstVisibleItemIndex -
                previousFirstVisibleItemIndex.value
        // Approximates the scrolled pixels using the first visible item's size
        val approxDelta = firstVisibleItemDelta * roughItemSize + scrollOffset
        // Stored before reporting so the next emission measures from this position.
        previousFirstVisibleItemIndex.value = firstVisibleItemIndex
        previousFirstVisibleItemScrollOffset.value = firstVisibleItemScrollOffset
        component.trackListScroll(
            firstVisibleItemIndex,
            approxDelta,
            lazyListState.layoutInfo.totalItemsCount,
        )
    }
}
