/*
 * Drives four settings views in Compose UI tests and checks that each click lands in
 * ServiceLocator.preferenceRepository, the store the views both read and write. Each test builds
 * its Default*Component on a fresh context whose lifecycle is never resumed. It renders the
 * matching view inside the app font family and RendaVanTheme, then clicks nodes found by text or
 * by toggle semantics. Many nodes are picked by position, such as the last switch that is off or a
 * switch by index. So the tests depend on the order and starting values that the views and the
 * DomainTestBase data give, and a change to a view's layout or a default can shift which control
 * is hit.
 */
package so.rework.app.ui.screens.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.ninefolders.hd3.data.DomainTestBase
import com.ninefolders.hd3.domain.logging.LoggingLevel
import com.ninefolders.hd3.domain.model.AccountSettings
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.SelectionBehavior
import com.ninefolders.hd3.domain.model.ThreadFilter
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.rework.foundation.model.ai.AiService
import org.junit.jupiter.api.Test
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.settings.accounts.AccountMailboxView
import so.rework.app.ui.screens.settings.accounts.DefaultAccountMailboxComponent
import so.rework.app.ui.screens.settings.ai.AiLabsView
import so.rework.app.ui.screens.settings.ai.DefaultAiLabsComponent
import so.rework.app.ui.screens.settings.email.DefaultEmailGeneralComponent
import so.rework.app.ui.screens.settings.email.EmailGeneralView
import so.rework.app.ui.screens.settings.general.DefaultGeneralLabsComponent
import so.rework.app.ui.screens.settings.general.GeneralLabsView
import androidx.compose.runtime.CompositionLocalProvider
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsViewsTest : DomainTestBase() {
    /**
     * Each call makes a new LifecycleRegistry that is left unresumed, so no test shares a context
     * with another.
     */
    private fun context() = DefaultComponentContext(LifecycleRegistry())

    @Test
    fun `the mail settings change the preferences they show`() = runComposeUiTest {
        val component = DefaultEmailGeneralComponent(context())
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { EmailGeneralView(component) } } }
        val prefs = ServiceLocator.preferenceRepository
        // The thread switch must start on, so the later click on the first switch turns it off.
        assertEquals(true, prefs.organizeByThread)
        // The thread filter dialog: Junk (the last of its switches that are off) joins Sent and Archive.
        onNodeWithText("Settings").performClick()
        // Only unchecked switches match here, so Sent and Archive, which are already on, can't be
        // the node that onLast takes.
        onAllNodes(isToggleable() and isOff()).onLast().performClick()
        onNodeWithText("OK").performClick()
        // The summary row changes only after the dialog's OK is applied, so the test polls for the
        // new text instead of asserting at once.
        waitUntil { onAllNodesWithText("Sent, Archive, Junk").fetchSemanticsNodes().isNotEmpty() }
        // isJunk and isSent read separate flags from the stored value, which checks that the new
        // flag was added without dropping an old one.
        assertTrue(ThreadFilter.isJunk(prefs.threadFilter) && ThreadFilter.isSent(prefs.threadFilter))
        // The first toggleable node is the thread switch, and waitForIdle lets its click settle
        // before the preference is read.
        onAllNodes(isToggleable()).onFirst().performClick()
        waitForIdle()
        assertFalse(prefs.organizeByThread)

        // Clicking the current value, Right, opens the reading pane menu, and Bottom is then
        // picked from it.
        onNodeWithText("Right").performClick()
        onNodeWithText("Bottom").performClick()
        waitForIdle()
        assertEquals(ReadingPane.Bottom, prefs.readingPane)
        // The menu closed after the pick.
        onNodeWithText("Off").assertDoesNotExist()
        // The selection menu works the same way: its current value opens it, and the pick replaces
        // that value.
        onNodeWithText("Next mail").performClick()
        onNodeWithText("Previous mail").performClick()
        waitForIdle()
        assertEquals(SelectionBehavior.OpenPrevious, prefs.selectionBehavior)
        onAllNodesWithText("Mail list").assertCountEquals(1)
    }

    @Test
    fun `the general settings change the logging level and chat`() = runComposeUiTest {
        val component = DefaultGeneralLabsComponent(context())
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { GeneralLabsView(component) } } }
        // The level menu opens from its current value, so the stored level must start as Error for
        // this text to be found.
        onNodeWithText(LoggingLevel.Error.name).performClick()
        onNodeWithText(LoggingLevel.Verbose.name).performClick()
        waitForIdle()
        assertEquals(LoggingLevel.Verbose, ServiceLocator.preferenceRepository.loggingLevel)
        // onNode demands exactly one match, so the view must show a single switch. Clicking it
        // turns chat off, so chat starts enabled.
        onNode(isToggleable()).performClick()
        waitForIdle()
        assertFalse(ServiceLocator.preferenceRepository.chatEnabled)
    }

    @Test
    fun `the account settings change the account's sync and system folders`() = runComposeUiTest {
        // The component is bound to the test data's account alice, whose settings are read back at
        // the end.
        val component = runOnUiThread { DefaultAccountMailboxComponent(context(), alice.id) }
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { AccountMailboxView(component) } } }
        // Clicks the first three switches by index, each once, fetching the node list again on
        // each pass.
        repeat(3) { onAllNodes(isToggleable())[it].performClick() }
        // The interval menu opens from its shown value. After Manual is picked, the missing 'Every
        // 30 minutes' option shows that the menu closed.
        onNodeWithText("Every 15 minutes").performClick()
        onNodeWithText("Manual").performClick()
        onNodeWithText("Every 30 minutes").assertDoesNotExist()
        // Archive's menu leaves it unassigned; Sent's picker puts it on the Inbox.
        onNode(hasText("Archive") and hasClickAction()).performClick()
        onNodeWithText("Unassigned").performClick()
        onNode(hasText("Sent Items") and hasClickAction()).performClick()
        onNodeWithText("Inbox").performClick()
        waitForIdle()
        // The Sent picker must have closed, and a clickable Inbox row must now stand where the
        // Sent choice was.
        onNodeWithText("Select the Sent folder").assertDoesNotExist()
        onNode(hasText("Inbox") and hasClickAction()).assertExists()
        // The whole AccountSettings value is compared, so every switch, the interval and both
        // folder entries must match at once. The Inbox entry uses the id of the test data's inbox
        // folder.
        val expected = AccountSettings(false, false, false, 0, systemFolders = mapOf(13 to -1L, 5 to folder(Folder.TYPE_INBOX).id))
        assertEquals(expected, ServiceLocator.preferenceRepository.getAccountSettings(alice.id))
    }

    @Test
    fun `the AI settings change the language, switches, models and document count`() = runComposeUiTest {
        val component = runOnUiThread { DefaultAiLabsComponent(context()) }
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { AiLabsView(component) } } }
        val prefs = ServiceLocator.preferenceRepository
        // The language menu opens from English, and once Korean is picked the Japanese option is
        // gone, so the menu closed.
        onNodeWithText("English").performClick()
        onNodeWithText("Korean").performClick()
        onNodeWithText("Japanese").assertDoesNotExist()
        // From the last, as turning the dashboard off hides its thread-view switch.
        for (i in 6 downTo 0) onAllNodes(isToggleable())[i].performClick()
        waitForIdle()
        // Seven switches were clicked but only six remain, because turning the dashboard off hid
        // its thread-view switch.
        onAllNodes(isToggleable()).assertCountEquals(6)
        assertEquals(listOf(false, true, true, false, false), listOf(prefs.showAiReply, prefs.useAiSearchReform, prefs.useForceAiSummaryAndOrganize, prefs.useAiDashboard, prefs.getUseThreadViewInDashboard()))
        assertEquals(AiExtractionConfig(useExtraction = true, useInfo = false, useTracking = false), prefs.getAiExtractionConfig())
        // The first 'local-text' node opens a model menu, and then the entry that also carries the
        // 'Selected' description is clicked.
        onAllNodesWithText("local-text").onFirst().performClick()
        onNode(hasText("local-text") and hasContentDescription("Selected")).performClick()
        // The document count field takes '3'. The eleven-digit replacement that follows must leave
        // the stored count at 3, as asserted below.
        onNode(hasSetTextAction()).performTextReplacement("3")
        onNode(hasSetTextAction()).performTextReplacement("12345678901")
        waitForIdle()
        // The language and the Summary model are compared as one pair, with Korean stored as 'ko'.
        assertEquals("ko" to "local-text", prefs.aiLanguage to prefs.getAiModelName(AiService.Summary))
        assertEquals(3, prefs.aiAnswerNumberOfDocument)
    }
}
