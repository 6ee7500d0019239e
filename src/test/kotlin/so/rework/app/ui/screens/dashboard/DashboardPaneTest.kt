/*
 * Drives the dashboard pane in a Compose UI test. A DefaultDashboardPaneComponent is built on the
 * UI thread, and its search bar and pane view are composed together over that same component. The
 * test then checks three things: focus on the search field, the Done confirmation that removes a
 * task, and the Open action that hands the task's conversation to a viewer window. The AppRouter
 * instance is kept so the test can inspect the windows it opened.
 */
package so.rework.app.ui.screens.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.data.DomainTestBase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.jupiter.api.Test
import so.rework.app.ui.screens.base.component.DefaultToastComponent
import so.rework.app.ui.theme.RendaVanThemePreview
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.MailViewerWindow
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DashboardPaneTest : DomainTestBase() {
    @Test
    fun `the page's confirm is the program's dialog and its items open their conversation`() = runComposeUiTest {
        val router = AppRouter()
        // The component is created inside runOnUiThread with a lifecycle that is already resumed,
        // so its work starts at once; the toast component gets its own flow and scope.
        val pane = runOnUiThread {
            DefaultDashboardPaneComponent(
                DefaultComponentContext(LifecycleRegistry().apply { resume() }), router,
                DefaultToastComponent(MutableSharedFlow(), MainScope()), WebViewEngine(),
            )
        }
        // Bar and pane receive the same component, so focus and search state are shared; the "bar"
        // tag marks the outer bar, while "dashboard_search" marks its text field.
        setContent { RendaVanThemePreview { Column { DashboardSearchBar(Modifier.fillMaxWidth().testTag("bar"), pane) {}; DashboardPaneView(pane) } } }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Could you review the sales section by Friday?").fetchSemanticsNodes().isNotEmpty() }
        // A click anywhere on the search bar, not only on its placeholder, takes the typing.
        onNodeWithTag("bar").performMouseInput { click(percentOffset(0.9f, 0.5f)) }
        onNodeWithTag("dashboard_search").assertIsFocused()
        // Captured before Done is clicked, so the confirmation text and the later disappearance
        // are checked against the exact subject.
        val first = pane.webViewComponent.items.value.first().subject

        // Done asks through confirm(); OK goes back to the page, which takes the task off.
        onAllNodesWithText("Done").onFirst().performClick()
        onNodeWithText("Mark \"$first\" as done?").assertExists()
        // More than one node can read "OK"; only the clickable one is the dialog's button.
        onNode(hasText("OK") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(first).fetchSemanticsNodes().isEmpty() }
        // Only the confirmed task leaves; the remaining items stay listed.
        assertTrue(pane.webViewComponent.items.value.isNotEmpty())

        // Open shows the task's conversation in the viewer.
        onAllNodesWithText("Open").onFirst().performClick()
        @Suppress("UNCHECKED_CAST")
        val windows = AppRouter::class.java.getDeclaredField("windows").apply { isAccessible = true }.get(router) as List<Any>
        waitUntil(timeoutMillis = 5_000) { windows.isNotEmpty() }
        // Exactly one window must open, and it must be a MailViewerWindow whose conversation holds
        // the expected message id.
        assertTrue((windows.single() as MailViewerWindow).rootComponent.conversation.messages.any { it.messageId == "<report-1@example.org>" })
    }
}
