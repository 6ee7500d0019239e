package so.rework.app.ui.screens.mail.list

import androidx.compose.runtime.MutableState
import so.rework.app.ui.model.LoadMoreStatus

/**
 * Status is assigned only after onBottomReached returns; if it throws, the previous status stays.
 */
internal suspend fun loadMoreBottomReached(component: MailListComponent, loadMoreStatus: MutableState<LoadMoreStatus>) {
    val loadMoreStatusResult = component.onBottomReached(true)

    loadMoreStatus.value = loadMoreStatusResult
}
