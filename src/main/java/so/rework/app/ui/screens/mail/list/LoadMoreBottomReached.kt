/*
 * Forwards a bottom-reached event to the mail list component and publishes the returned load-more
 * status.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.runtime.MutableState
import so.rework.app.ui.model.LoadMoreStatus

internal suspend fun loadMoreBottomReached(component: MailListComponent, loadMoreStatus: MutableState<LoadMoreStatus>) {
    // Assigning the state's value makes Compose recompose anything that reads loadMoreStatus.
    loadMoreStatus.value = component.onBottomReached(true)
}
