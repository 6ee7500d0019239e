/*
 * Places a LoadMoreView in the mail list, passing it the coroutine scope; its action forces a
 * bottom-reached report whose LoadMoreStatus is stored in loadMoreStatus.
 */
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
        reportBottomForced(component, loadMoreStatus)
    }
}
