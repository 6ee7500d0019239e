package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import so.rework.app.ui.model.LoadMoreStatus

@Composable
internal fun LazyItemScope.LoadMoreItem(
    coroutineScope: CoroutineScope,
    component: MailListComponent,
    loadMoreStatus: MutableState<LoadMoreStatus>,
) {
    LoadMoreView(
        coroutineScope = coroutineScope,
    ) {
        // The view's action forces the report, unlike reportBottomReached; the result is written
        // to loadMoreStatus.
        reportBottomForced(component, loadMoreStatus)
    }
}
