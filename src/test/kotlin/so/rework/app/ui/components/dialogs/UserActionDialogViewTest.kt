/*
 * Tests UserActionDialogView with DefaultUserActionDialogComponent. A coroutine asks the component
 * for an answer and the view shows the dialog. Clicking a button both resolves that answer and
 * clears the dialog.
 */
package so.rework.app.ui.components.dialogs

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.theme.RendaVanThemePreview
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class UserActionDialogViewTest {
    private val info = DialogInfo(title = StringValue(text = "Delete 2 messages?"), text = StringValue(text = "They cannot be restored."))

    /**
     * Runs a fresh composition per call and returns the answer for the clicked button. The answer
     * is written from the LaunchedEffect and read after runComposeUiTest returns.
     */
    private fun answerWith(button: String): DialogUserAction? {
        var answer: DialogUserAction? = null
        val component = DefaultUserActionDialogComponent()
        runComposeUiTest {
            setContent {
                RendaVanThemePreview { UserActionDialogView(component) }
                // Suspends until a dialog button is clicked, so answer stays null until then.
                LaunchedEffect(Unit) { answer = component.showUserActionDialogAndWait(info) }
            }
            onNodeWithText("They cannot be restored.").assertExists()
            onNodeWithText(button).performClick()
            // The answer arrives on the composition's coroutine, so the test waits for it rather
            // than reading it straight after the click.
            waitUntil { answer != null }
            onNodeWithText("Delete 2 messages?").assertDoesNotExist()
            // Answering clears the component's dialog state, which is why the title is gone.
            assertNull(component.userActionDialog.value)
        }
        return answer
    }

    @Test
    fun okButtonAnswersOk() = assertEquals(DialogUserAction.Ok, answerWith("OK"))

    @Test
    fun cancelButtonAnswersCancel() = assertEquals(DialogUserAction.Cancel, answerWith("Cancel"))
}
