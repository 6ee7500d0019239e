/*
 * Tests DefaultThreadDetailComponent and ThreadDetailView against a freshly synced inbox. Before
 * each test, a temp copy of the server data gets an extra multipart message with a text
 * attachment; ServiceLocator then opens over it, and one account signs in and syncs. Helpers find
 * a conversation by subject, build the component on the Swing thread with callbacks that record
 * what it hands on, and compose it until its web page has loaded. Tests act through the UI, web
 * context actions or the component, then check page text, clipboard, sent mail, cloud files or
 * saved files.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import io.github.vinceglb.filekit.core.PlatformFile
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.appFontFamily
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.MailViewerWindow
import so.rework.app.ui.windows.MailViewerWindowArg

@OptIn(ExperimentalTestApi::class)
class ThreadDetailTest {
    @TempDir
    lateinit var dir: File
    private lateinit var alice: AccountEntity
    private val lifecycle = LifecycleRegistry()
    /**
     * One engine serves every component and window in a test and is closed in close().
     */
    private val engine = WebViewEngine()

    @BeforeEach
    fun open() = runBlocking {
        val server = File(dir, "server").also { File("stubs/accountserver-data").copyRecursively(it) }
        // Written before ServiceLocator opens, so the first sync brings the attachment message
        // into the inbox.
        File(server, "alice@example.com/inbox/009.eml").writeText(ATTACHMENT_MAIL)
        ServiceLocator.open(File(dir, "data"), server)
        val accounts = ServiceLocator.accountRepository
        alice = accounts.addAccount(accounts.signIn("eas", "alice@example.com"))
        // check fails the setup if the sync reports failure.
        check(ServiceLocator.syncManager.syncNow(alice.id))
    }

    @AfterEach
    fun close() {
        // The lifecycle is destroyed on the Swing thread, where the components were created and
        // resumed.
        SwingUtilities.invokeAndWait { lifecycle.destroy() }
        engine.close()
    }

    private fun conversation(subject: String): Conversation = runBlocking {
        val inbox = ServiceLocator.folderRepository.getFolderByType(alice.id, Folder.TYPE_INBOX)!!
        // Returns the first conversation that has any message with that subject; first throws if
        // none matches.
        ServiceLocator.conversationRepository.getMessages(alice.toUiMapper(), inbox, MessageOption()).first { c -> c.messages.any { it.subject == subject } }
    }

    /**
     * Records, in order, what the detail passes to onSendMail and onMenuAction, so one list can
     * assert both kinds.
     */
    private val handedOn = mutableListOf<Any>()

    private fun detail(subject: String): DefaultThreadDetailComponent {
        var component: DefaultThreadDetailComponent? = null
        // invokeAndWait runs construction on the Swing thread and blocks until it is done; the
        // result leaves through the local var.
        SwingUtilities.invokeAndWait {
            lifecycle.resume()
            val c = conversation(subject)
            component = DefaultThreadDetailComponent(
                DefaultComponentContext(lifecycle), engine, c, ServiceLocator.folderRepository.getFolder(c.mailboxId),
                MutableStateFlow(ReadingPane.Right), onSendMail = { handedOn += it }, onMenuAction = { handedOn += it },
            )
        }
        return component!!
    }

    /** The detail of [subject] shown, its page loaded. */
    private fun ComposeUiTest.shown(subject: String): DefaultThreadDetailComponent {
        val component = detail(subject)
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { ThreadDetailView(component) } } }
        // Waits until the web component reports that loading has finished, so page text and web
        // actions are ready.
        waitUntil(timeoutMillis = 5_000) { !component.webComponent.loadingState.value }
        return component
    }

    /**
     * Reads the rendered text of the browser's main frame; browser must already exist, or the
     * non-null assertion throws.
     */
    private fun pageText(component: ThreadDetailComponent) = component.browser!!.mainFrame().get().text()

    @Test
    fun detailShowsTheConversationsMessagesAndMarksThemRead() = runComposeUiTest {
        val component = detail("Quarterly report draft")
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { ThreadDetailView(component) } } }
        // Polls the page text rather than the semantics tree, because the body is rendered in the
        // web view.
        waitUntil(timeoutMillis = 5_000) { pageText(component).contains("Could you review the sales section by Friday?") }
        onNodeWithText("Could you review the sales section by Friday?", substring = true).assertExists()
        onNodeWithText("Quarterly report draft").assertExists()
        // Each message is read again from the repository, so the read flag must be stored, not
        // just shown.
        waitUntil(timeoutMillis = 5_000) { component.conversation.messages.all { ServiceLocator.messageRepository.getMessage(it.id)!!.read } }
    }

    @Test
    fun findCountsTheMatchesAndStepsThroughThem() = runComposeUiTest {
        val component = shown("Quarterly report draft")
        // Opens the find bar for the detail only, on the Swing thread.
        SwingUtilities.invokeAndWait { component.openFind(so.rework.app.ui.screens.mail.detail.viewmessage.SearchType.OnlyDetail) }
        onNode(hasSetTextAction()).performTextInput("sales")
        // "sales section" in the body and "Sales Analyst" in the signature.
        onNodeWithText("1/2").assertExists()
        // Enter steps to the next match, from 1/2 to 2/2; Shift+Enter below steps back.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        onNodeWithText("2/2").assertExists()
        onNode(hasSetTextAction()).performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        onNodeWithText("1/2").assertExists()
        assertEquals(2, component.findResult.value!!.numberOfMatches())
    }

    @Test
    fun copyLinkPutsTheAddressOnTheClipboard() = runComposeUiTest {
        // AWT's X11 clipboard is set up here first: set up by two threads at once it can deadlock.
        Toolkit.getDefaultToolkit().systemClipboard.availableDataFlavors
        val component = shown("Quarterly report draft")
        // A right-click on the sender's address opens its context menu.
        onNodeWithText("bob@example.org").performMouseInput { rightClick() }
        onNodeWithText("Copy link").performClick()
        waitUntil(timeoutMillis = 5_000) {
            // getData can throw while the clipboard is busy or holds no string, so a failure
            // counts as not yet copied and the wait goes on.
            runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) }.getOrNull() == "bob@example.org"
        }
    }

    @Test
    fun sendMailAndNewMailToRecipientsAreHandedToThePane() = runComposeUiTest {
        val component = shown("Quarterly report draft")
        onNodeWithText("bob@example.org").performMouseInput { rightClick() }
        onNodeWithText("Send mail").performClick()
        // Two nodes read "New mail to recipients"; the second one is clicked.
        onAllNodesWithText("New mail to recipients")[1].performClick()
        // The id of the message whose recipients the toolbar action must carry.
        val bob = component.conversation.messages.first { it.subject == "Quarterly report draft" }.id
        waitUntil(timeoutMillis = 5_000) { handedOn.size == 2 }
        // Send mail hands on the bare address, and the toolbar action carries the message id; the
        // order follows the clicks.
        assertEquals(listOf<Any>("bob@example.org", EmailToolbarAction(EmailToolbarId.NewEmailWithRecipients, bob)), handedOn)
    }

    @Test
    fun saveAsWritesTheAttachmentWhereTheUserChoseAndToastsIt() = runBlocking<Unit> {
        val component = detail("Minutes attached")
        val message = component.conversation.messages.first()
        // UNDISPATCHED starts both collectors at once, up to their first suspension, so they are
        // already subscribed when the save action emits.
        val toast = async(start = CoroutineStart.UNDISPATCHED) { ServiceLocator.appChangeNotifier.mailToastMessage.first() }
        val name = async(start = CoroutineStart.UNDISPATCHED) { component.webComponent.saveAsFile.first() }
        // attachmentUrl with index 0 points at the message's first attachment; the Save action
        // then emits the name to save as.
        component.onActionWebItem(WebContextAction.Save, WebContextParam(WebContextParam.attachmentUrl(message.id, 0), null, null))
        assertEquals("minutes.txt", withTimeout(5_000) { name.await() })
        val target = PlatformFile(File(dir, "chosen.txt"))
        // saveAs writes the pending attachment to the chosen file and returns true on success.
        assertTrue(component.webComponent.saveAs(target))
        // The notifier posts the "Saved" toast for the target, which the first collector then
        // receives.
        SaveAsToastNotifier(target).run()
        assertEquals("Action items: ship the release.", File(dir, "chosen.txt").readText().trim())
        // The toast text is "Saved " plus the chosen file's name, not the attachment's name.
        assertEquals("Saved chosen.txt", withTimeout(5_000) { toast.await() }.state.messageText)
    }

    @Test
    fun aiExtractionIsShownInItsMessage() = runComposeUiTest {
        // AI must be on before the detail is built, so that the extraction control is shown.
        ServiceLocator.preferenceRepository.setUseAi(true)
        val component = shown("Quarterly report draft")
        // The second node labelled "AI extraction" is the one clicked.
        onAllNodesWithText("AI extraction")[1].performClick()
        // The page shows the extraction (tasks, events, information) under the message.
        waitUntil(timeoutMillis = 5_000) { pageText(component).contains("Phone numbers: +1 555 010 2030") }
        onNodeWithText("Please send me your comments in the shared folder.").assertExists()
    }

    @Test
    fun meetingAnswersGoToTheOrganizer() = runComposeUiTest {
        val component = shown("Team lunch on Thursday")
        onNodeWithText("Accept").performClick()
        // Accept opens a reply form titled with the meeting subject; the note typed next goes into
        // the sent reply.
        onNodeWithText("Accept: Team lunch on Thursday").assertExists()
        onNode(hasSetTextAction()).performTextInput("See you there")
        onNodeWithText("Send").performClick()
        // Polls the server's sent mail until the reply contains an accepted participation status.
        waitUntil(timeoutMillis = 5_000) { sent("Accepted: Team lunch on Thursday").contains("PARTSTAT=ACCEPTED") }
        assertTrue(sent("Accepted: Team lunch on Thursday").contains("See you there"))
        onNodeWithText("Propose new time").performClick()
        // The first field comes filled with the meeting's date; the second, the new time, is
        // cleared and typed again.
        onAllNodes(hasSetTextAction())[0].assertTextContains("2025-03-06", substring = true)
        onAllNodes(hasSetTextAction())[1].performTextClearance()
        onAllNodes(hasSetTextAction())[1].performTextInput("2025-03-06 12:30")
        onNodeWithText("Send").performClick()
        // A counter-proposal is sent with the iCalendar method COUNTER.
        waitUntil(timeoutMillis = 5_000) { sent("Propose new time: Team lunch on Thursday").contains("METHOD:COUNTER") }
    }

    /**
     * Returns the raw MIME of the first sent message with that subject, or an empty string, so
     * waits can call contains before the mail arrives.
     */
    private fun sent(subject: String): String = ServiceLocator.accountServer.messages("alice@example.com", "sent")
        .map { String(it.mime) }.firstOrNull { it.contains("Subject: $subject") }.orEmpty()

    @Test
    fun saveToCloudSignsInThenSavesInTheChosenFolder() = runComposeUiTest {
        val component = shown("Minutes attached")
        onNodeWithText("Save to cloud storage").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("nobody@example.com")
        onAllNodes(hasSetTextAction())[1].performTextInput("secret")
        // The first try uses an unknown user.
        onNodeWithText("OK").performClick()
        // An unknown user is refused and the sign-in stays.
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        onAllNodes(hasSetTextAction())[0].performTextInput("alice@example.com")
        onNodeWithText("OK").performClick()
        // After the sign-in succeeds, the folder picker lists Projects; choosing it saves the
        // attachment there.
        onNodeWithText("Projects").performClick()
        waitUntil(timeoutMillis = 5_000) { ServiceLocator.accountServer.cloud.files("alice@example.com", "Projects").contains("minutes.txt") }
    }

    @Test
    fun viewerWindowShowsTheConversationGiven() {
        val conversation = conversation("Quarterly report draft")
        // Built without composing any view; the window's root component loads the page on its own.
        val window = MailViewerWindow(MailViewerWindowArg(alice.id, conversation, emptyList()), engine, AppRouter())
        val component = window.rootComponent
        // Waits on the loading flow until it turns false, for at most five seconds.
        runBlocking { withTimeout(5_000) { component.webComponent.loadingState.first { !it } } }
        assertTrue(pageText(component).contains("Could you review the sales section by Friday?"))
        assertEquals(conversation.subject, component.conversation.subject)
    }

    private companion object {
        /**
         * Lines are trimmed and joined with CRLF, as MIME expects; boundary b1 separates a plain
         * text body from the minutes.txt attachment used by the save tests.
         */
        val ATTACHMENT_MAIL = """
            From: Carol Diaz <carol@example.com>
            To: Alice Martin <alice@example.com>
            Subject: Minutes attached
            Date: Tue, 4 Mar 2025 10:00:00 +0000
            Message-ID: <minutes-1@example.com>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="b1"

            --b1
            Content-Type: text/plain; charset=UTF-8

            Here are the minutes.
            --b1
            Content-Type: text/plain; name="minutes.txt"
            Content-Disposition: attachment; filename="minutes.txt"

            Action items: ship the release.
            --b1--
        """.trimIndent().replace("\n", "\r\n")
    }
}
