/*
 * Shows the event details view inside the caller's column when a details component is present,
 * moves keyboard focus to it, and clears the shared click flag when the view is dismissed.
 */
package so.rework.app.ui.screens.calendar.views.days

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import so.rework.app.ui.screens.calendar.details.EventDetailsComponent
import so.rework.app.ui.screens.calendar.details.EventDetailsView

internal class EventDetailsPopup(
    private val detailsComponent: EventDetailsComponent?,
    private val focusRequester: FocusRequester,
    private val clickEventState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // With a null component nothing is drawn and no focus request is made.
        if (detailsComponent != null) {
            // Once the popup is laid out, so the requester is attached.
            LaunchedEffect(detailsComponent) { focusRequester.requestFocus() }
            // Dismissing the details view closes the popup
            EventDetailsView(detailsComponent) {
                // The flag is shared with whoever built this popup, so setting it to false is how
                // they learn to hide it.
                clickEventState.value = false
            }
        }
    }
}
