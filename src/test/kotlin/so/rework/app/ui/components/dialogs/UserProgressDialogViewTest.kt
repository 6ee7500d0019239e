/*
 * Tests UserProgressDialogView with DefaultProgressBehaviorComponent. launchLoading starts work on
 * the component's scope and shows a loading dialog that the work can update. The dialog's Cancel
 * button cancels that job and moves the state to Done.
 */
package so.rework.app.ui.components.dialogs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import so.rework.app.ui.model.ProgressDialogState
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.view.UserProgressDialogView
import so.rework.app.ui.theme.RendaVanThemePreview
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class UserProgressDialogViewTest {
    @Test
    fun cancelStopsTheLaunchedWorkAndClosesTheDialog() = runComposeUiTest {
        // The ring spins for ever, so the clock is driven by hand.
        mainClock.autoAdvance = false
        // The work runs on its own scope, which is cancelled at the end of the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val component = DefaultProgressBehaviorComponent(scope)
        setContent { RendaVanThemePreview { UserProgressDialogView(component) } }
        val job = component.launchLoading(title = "Exporting", text = "Collecting", hasButton = true) {
            updateInfo("3 of 10 exported")
            // Keeps the job running until Cancel is pressed, so only cancellation can end it.
            awaitCancellation()
        }
        // Waits on the state rather than the screen, since the update comes from another thread.
        waitUntil { (component.progressDialog.value as? ProgressDialogState.Loading)?.subTitle == "3 of 10 exported" }
        // With the clock held, frames are produced only by advancing it, here by 500 ms, so the
        // dialog shows the new text.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Exporting").assertExists()
        onNodeWithText("3 of 10 exported").assertExists()
        onNodeWithText("Cancel").performClick()
        waitUntil { job.isCompleted }
        // Completed and cancelled together mean the button cancelled the job; the work did not
        // finish on its own.
        assertTrue(job.isCancelled)
        assertEquals(ProgressDialogState.Done, component.progressDialog.value)
        // Another half second of frames lets the dialog leave the screen after the state turned
        // Done.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Exporting").assertDoesNotExist()
        scope.cancel()
    }
}
