/*
 * Renders the Office Oracle UI in Compose tests, once as the full pane fed by a deep-link query
 * and once as the bare compose text field. The pane test builds each
 * DefaultOfficeOraclePaneComponent with a resumed lifecycle and an OfficeOracleController on that
 * lifecycle's coroutine scope. It then swaps the component into a mutable state so the view
 * recomposes for it. Answers stream in on other threads, so waits go through waitShown, which
 * pushes snapshot changes to the composition before each check. The router's windows list is read
 * by reflection to see that opening a source starts a mail viewer.
 */
package so.rework.app.ui.screens.vault

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.data.DomainTestBase
import com.ninefolders.hd3.domain.model.AppPane
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.jupiter.api.Test
import so.rework.app.ui.screens.base.component.DefaultToastComponent
import so.rework.app.ui.screens.vault.component.VaultComposeTextField
import so.rework.app.ui.theme.RendaVanThemePreview
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.MailViewerWindow
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class OfficeOraclePaneTest : DomainTestBase() {
    /** The answer streams in on other threads: tell the composition of their changes while waiting. */
    private fun ComposeUiTest.waitShown(matcher: SemanticsMatcher) = waitUntil(timeoutMillis = 10_000) {
        // Without this push, state written on a background thread may not reach the composition,
        // and the wait would time out.
        Snapshot.sendApplyNotifications()
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `the deep link's question is answered, its source opens the mail, Enter asks and Stop stops`() = runComposeUiTest {
        val router = AppRouter()
        // Each pane gets its own resumed lifecycle, and its controller's coroutines run on that
        // lifecycle's scope.
        fun pane(query: String) = runOnUiThread {
            val context = DefaultComponentContext(LifecycleRegistry().apply { resume() })
            DefaultOfficeOraclePaneComponent(
                context, router, AppPane.OfficeOraclePane, DefaultToastComponent(MutableSharedFlow(), MainScope()),
                OfficeOracleController(context.coroutineScope()), query,
            )
        }
        // An idle pane first, so the deep link's stream does not race the first, slow composition.
        var shown by mutableStateOf(pane(""))
        // key(shown) drops the view's remembered state whenever a new pane is swapped in.
        setContent { RendaVanThemePreview { key(shown) { OfficeOraclePaneView(shown) } } }
        waitForIdle()
        // Swapping in the deep-link pane starts its question. The test then waits for a line of
        // the test mail and for the Send button.
        val pane = pane("quarterly report").also { shown = it }
        waitShown(hasText("I attached my notes on the quarterly report.", substring = true))
        waitShown(hasContentDescription("Send"))

        // The source list: a source expands and opens its conversation in the viewer.
        onNode(hasClickAction() and hasAnySibling(hasText("Sources"))).performClick()
        onNodeWithText("Email #0 : Quarterly report draft", substring = true).performClick()
        // expandChunks holds the indices of open sources, so clicking Email #0 must open index 0
        // alone.
        waitUntil { pane.expandChunks.value == setOf(0) }
        onNodeWithText("Open email").performClick()
        @Suppress("UNCHECKED_CAST")
        val windows = AppRouter::class.java.getDeclaredField("windows").apply { isAccessible = true }.get(router) as List<Any>
        waitUntil(timeoutMillis = 5_000) { windows.isNotEmpty() }
        // The one window opened must be a mail viewer whose conversation holds the source's
        // message id.
        assertTrue((windows.single() as MailViewerWindow).rootComponent.conversation.messages.any { it.messageId == "<report-1@example.org>" })
        onNodeWithText("Open email").assertDoesNotExist()

        // Enter asks the typed question; Stop ends it while it streams.
        onNode(hasSetTextAction()).performTextReplacement("lunch thursday")
        // Pressing Enter in the field sends the typed text as the new question.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitShown(hasContentDescription("Stop"))
        assertEquals("lunch thursday", pane.query.value)
        onNodeWithContentDescription("Stop").performClick()
        // The test waits for the 'Office Oracle' text to show after Stop, and then both the
        // running flag and the query must be cleared.
        waitShown(hasText("Office Oracle"))
        assertEquals(false to "", pane.isRunning.value to pane.query.value)
    }

    @Test
    fun `Shift+Enter puts a line break in place of a selection made backwards`() = runComposeUiTest {
        var value by mutableStateOf(TextFieldValue("abcd"))
        setContent {
            RendaVanThemePreview {
                // onPreviewKeyEvent returns false, which leaves Shift+Enter to the field's own
                // handling.
                VaultComposeTextField(onValueChange = { value = it }, textFieldValue = value, placeholder = "",
                    onPreviewKeyEvent = { false }, onFocused = {}, onSent = {})
            }
        }
        onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.RequestFocus)
        // TextRange(4, 2) selects 'cd' with its start after its end, which makes a backward
        // selection.
        runOnIdle { value = value.copy(selection = TextRange(4, 2)) }
        onNode(hasSetTextAction()).performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        // The selection is replaced by one newline, and the cursor sits after it at offset 3: 'ab'
        // plus '\n'.
        assertEquals(TextFieldValue("ab\n", TextRange(3)), runOnIdle { value })
    }
}
