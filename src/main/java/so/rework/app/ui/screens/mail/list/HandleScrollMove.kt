/*
 * Maps each ScrollMoveState to a list movement: top, bottom and page moves animate the
 * LazyListState to a computed index, while single-item moves shift keyboard focus through the
 * stored FocusManager. It suspends while animateScrollToItem runs.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal suspend fun handleScrollMove(
    lazyListState: LazyListState,
    focusManager: MutableState<FocusManager?>,
    state: DefaultMailListComponent.ScrollMoveState,
) {
    when (state) {
        DefaultMailListComponent.ScrollMoveState.ScrollToTop -> {
            lazyListState.animateScrollToItem(0)
        }
        DefaultMailListComponent.ScrollMoveState.ScrollToBottom -> {
            // An empty list has totalItemsCount 0, giving -1, so the index is clamped to 0.
            val lastIndex = (lazyListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
            lazyListState.animateScrollToItem(lastIndex)
        }
        // Item steps move focus, not the scroll position; with no FocusManager stored nothing
        // happens.
        DefaultMailListComponent.ScrollMoveState.ScrollToNextItem -> {
            focusManager.value?.moveFocus(FocusDirection.Next)
        }
        DefaultMailListComponent.ScrollMoveState.ScrollToPreviousItem -> {
            focusManager.value?.moveFocus(FocusDirection.Previous)
        }
        DefaultMailListComponent.ScrollMoveState.ScrollToNextPage -> {
            val visibleItems = lazyListState.layoutInfo.visibleItemsInfo
            val lastVisibleItem = visibleItems.lastOrNull()
            // With no visible items nothing is laid out, so no page move is made.
            if (lastVisibleItem != null) {
                // The item just below the visible window becomes the target, e.g. visible 10 to 17
                // gives 18.
                val nextPage = lastVisibleItem.index + 1
                lazyListState.animateScrollToItem(nextPage)
            }
        }
        DefaultMailListComponent.ScrollMoveState.ScrollToPreviousPage -> {
            val visibleItems = lazyListState.layoutInfo.visibleItemsInfo
            val firstVisibleItem = visibleItems.firstOrNull()
            val lastVisibleItem = visibleItems.lastOrNull()
            if (firstVisibleItem != null && lastVisibleItem != null) {
                // Page size is the visible index span, e.g. 10 to 17 gives 7, so the target is 3,
                // clamped to 0 near the top.
                val itemsPerPage = lastVisibleItem.index - firstVisibleItem.index
                val prevPage =
                    (firstVisibleItem.index - itemsPerPage).coerceAtLeast(0)
                lazyListState.animateScrollToItem(prevPage)
            }
        }
    }
}
