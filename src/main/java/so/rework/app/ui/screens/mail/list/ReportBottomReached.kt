/*
 * Calls onBottomReached with the flag false and writes the returned LoadMoreStatus into the shared
 * state.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.runtime.MutableState
import so.rework.app.ui.model.LoadMoreStatus

internal suspend fun reportBottomReached(
    component: MailListComponent,
    loadMoreStatus: MutableState<LoadMoreStatus>,
) {
    loadMoreStatus.value = component.onBottomReached(false)
}
