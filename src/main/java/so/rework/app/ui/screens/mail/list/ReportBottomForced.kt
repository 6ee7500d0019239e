/*
 * Calls onBottomReached with the flag true and stores its LoadMoreStatus in the shared state.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.runtime.MutableState
import so.rework.app.ui.model.LoadMoreStatus

internal suspend fun reportBottomForced(
    component: MailListComponent,
    loadMoreStatus: MutableState<LoadMoreStatus>,
) {
    loadMoreStatus.value = component.onBottomReached(true)
}
