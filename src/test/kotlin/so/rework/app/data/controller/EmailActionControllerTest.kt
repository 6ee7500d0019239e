/*
 * Drives EmailActionController.onMenuAction through each toolbar and menu action over the mailbox
 * that DomainTestBase syncs, then checks the store, the account server, toasts and dialogs. The
 * controller is built lazily from a real dialog component, a progress component, a delete store
 * and callbacks that only count or record what they receive. act sends one action for a message
 * wrapped as a single item. answerDialog and nextToast start listening on a background scope
 * before the action runs, so they catch what it shows or posts.
 */
package so.rework.app.data.controller

import com.ninefolders.hd3.data.DomainTestBase
import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageType
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.Person
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.selection.ConversationSelectionSet
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.base.view.dialog.AiReplyDialogView
import so.rework.app.ui.screens.compose.ComposeView
import so.rework.app.ui.theme.RendaVanThemePreview
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.ComposeWindow
import so.rework.app.ui.windows.ComposeWindowArg
import so.rework.app.ui.windows.MailViewerWindow
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each toolbar / menu action through EmailActionController.onMenuAction, on the stand-in's data. */
class EmailActionControllerTest : DomainTestBase() {
    /**
     * SupervisorJob keeps one failed listener from cancelling the others. The scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dialogs = DefaultUserActionDialogComponent()
    private val progress = DefaultProgressBehaviorComponent(scope)
    private val selectionSet = ConversationSelectionSet()
    private val selection = MutableStateFlow<MessagePane>(MessagePane.List)
    private val deleteStore = DeleteEmailStateStore()
    /**
     * Made lazily, so it exists only once the controller or a test first reads it.
     */
    private val aiStore by lazy { AiStateStore() }
    private val moved = mutableListOf<List<ConversationItemId>>()
    private val navigated = mutableListOf<String>()
    private var synced = 0
    /**
     * Stays null unless a test sets it. It must be set before the controller is first used,
     * because the lazy controller captures the value at that moment.
     */
    private var router: AppRouter? = null

    /**
     * Built on first use inside a test, after setup has synced and after any router assignment.
     */
    private val controller by lazy {
        EmailActionController(
            appRouter = router,
            conversationSelectionSet = selectionSet,
            confirmDialogComponent = dialogs,
            progressComponent = progress,
            selection = selection,
            isSearchMode = { false },
            screenType = ScreenType(AppPane.MailPane),
            refreshSync = { synced++ },
            messageStateStore = deleteStore,
            aiStateStore = aiStore,
            onMove = { ids, _ -> moved += ids },
            onNextEmail = { navigated += "next ${it.rawId}" },
            onPreviousEmail = { navigated += "previous ${it.rawId}" },
        )
    }

    @AfterEach
    fun stop() = scope.cancel()

    private val inbox get() = folder(Folder.TYPE_INBOX)
    private val report get() = message("Quarterly report draft")
    private val lunch get() = message("Team lunch on Thursday")
    private fun id(m: MessageEntity) = ConversationItemId(m.id, m.accountKey, ConversationItemType.Single, m.conversationId)
    private fun fresh(m: MessageEntity) = ServiceLocator.messageRepository.getMessage(m.id)

    /**
     * A null message gives a null item id, which is the empty-selection case.
     */
    private suspend fun act(toolbarId: EmailToolbarId, m: MessageEntity?, argument: Any? = null, folder: Folder = inbox) =
        controller.onMenuAction(folder, EmailToolbarAction(toolbarId, argument), m?.let(::id))

    /** Answers the next dialog the controller shows with [answer]; returns what it showed. */
    private fun answerDialog(answer: DialogUserAction): MutableStateFlow<DialogInfo?> {
        val shown = MutableStateFlow<DialogInfo?>(null)
        scope.launch {
            // Waits for the first non-null dialog, records it and then answers it, so a controller
            // suspended on confirmation resumes with that answer.
            shown.value = dialogs.userActionDialog.first { it != null }
            dialogs.onUserAction(answer)
        }
        return shown
    }

    /** The next toast the controller posts (listening starts at once). */
    private fun nextToast() = scope.async(start = CoroutineStart.UNDISPATCHED) {
        ServiceLocator.appChangeNotifier.mailToastMessage.first().state
    }

    @Test
    fun `delete moves the conversation to trash with an undo toast that brings every message back`() = runBlocking {
        val next = nextToast()
        val reply = message("Re: Quarterly report draft")
        // Delete on the report's item takes its whole conversation to Trash and returns true.
        assertTrue(act(EmailToolbarId.Delete, report))
        assertEquals(setOf("Quarterly report draft", "Re: Quarterly report draft"), messagesIn(Folder.TYPE_TRASH).map { it.subject }.toSet())
        val toast = next.await()
        // One conversation deleted gives the text "1 deleted".
        assertEquals("1 deleted", toast.messageText)
        // The toast's undo returns both messages to the inbox, locally and on the server.
        toast.toastAction!!.uiAction!!.undo()
        assertEquals(listOf(inbox.id, inbox.id), listOf(fresh(report)!!.mailboxKey, fresh(reply)!!.mailboxKey))
        assertTrue(serverSubjects("inbox").containsAll(listOf("Quarterly report draft", "Re: Quarterly report draft")))
    }

    @Test
    fun `permanent delete asks first and a cancel keeps the message`() = runBlocking {
        val m = lunch
        // The first confirmation is answered with Cancel, so the delete stops and the message is
        // still in the store.
        answerDialog(DialogUserAction.Cancel)
        act(EmailToolbarId.PermanentlyDelete, m)
        assertNotNull(fresh(m))
        // The second attempt is answered with Ok. A dialog was shown, and the message is gone from
        // both the store and the server inbox.
        val shown = answerDialog(DialogUserAction.Ok)
        act(EmailToolbarId.PermanentlyDelete, m)
        assertNotNull(shown.value)
        assertNull(fresh(m))
        assertFalse("Team lunch on Thursday" in serverSubjects("inbox"))
    }

    @Test
    fun `archive and junk move the conversation`() = runBlocking {
        assertTrue(act(EmailToolbarId.MoveToArchive, lunch))
        assertEquals(listOf("Team lunch on Thursday"), serverSubjects("archive"))
        assertTrue(act(EmailToolbarId.MoveToJunk, report))
        assertTrue("Quarterly report draft" in serverSubjects("junk"))
    }

    @Test
    fun `report junk and not junk`() = runBlocking {
        // Report junk moves the message to the server's junk. Not junk needs the junk folder as
        // its source to move the message already there back to the inbox.
        assertTrue(act(EmailToolbarId.ReportJunk, lunch))
        assertTrue("Team lunch on Thursday" in serverSubjects("junk"))
        val won = message("You have won", Folder.TYPE_JUNK)
        assertTrue(act(EmailToolbarId.NotJunk, won, folder = folder(Folder.TYPE_JUNK)))
        assertTrue("You have won" in serverSubjects("inbox"))
    }

    @Test
    fun `move opens the move dialog and moving to a folder clears the selection`() = runBlocking {
        // Move does not move anything itself. It only hands the item ids to onMove.
        act(EmailToolbarId.Move, lunch)
        assertEquals(listOf(listOf(id(lunch))), moved)
        // moveToMessages performs the actual move to Archive.
        controller.moveToMessages(inbox.id, folder(Folder.TYPE_ARCHIVE), listOf(id(lunch)), clearSelection = true)
        assertEquals(listOf("Team lunch on Thursday"), serverSubjects("archive"))
    }

    @Test
    fun `read, unread and mark read on open`() = runBlocking {
        act(EmailToolbarId.MarkAsRead, report)
        assertTrue(fresh(report)!!.read)
        act(EmailToolbarId.MarkAsUnRead, report)
        assertFalse(fresh(report)!!.read)
        // MarkAsReadWhenOpen returns true only when it turns an unread message read. Right after
        // MarkAsUnRead it does so; a second call finds nothing to change and returns false.
        assertTrue(act(EmailToolbarId.MarkAsReadWhenOpen, report))
        assertFalse(act(EmailToolbarId.MarkAsReadWhenOpen, report))
    }

    @Test
    fun `follow up flag, clear, and important`() = runBlocking {
        act(EmailToolbarId.FollowUp, report)
        assertTrue(fresh(report)!!.flagged)
        act(EmailToolbarId.FollowClear, report)
        assertFalse(fresh(report)!!.flagged)
        act(EmailToolbarId.Important, report)
        assertTrue(fresh(report)!!.important)
        act(EmailToolbarId.ImportantClear, report)
        assertFalse(fresh(report)!!.important)
    }

    @Test
    fun `categories are set on the conversation and the undo toast restores every message`() = runBlocking {
        val next = nextToast()
        val urgent = ServiceLocator.categoryRepository.getCategoriesByAccountId(alice.id).first { it.name == "Urgent" }.toUiMapper()
        // The category colour's top byte must be 0xFF. For example, 0xFF3366CC ushr 24 is 255.
        assertEquals(0xFF, urgent.color ushr 24)
        val reply = message("Re: Quarterly report draft")
        // The argument is the new category list. It is applied to the whole conversation, so the
        // reply gets it too.
        act(EmailToolbarId.UpdateLabels, report, listOf(urgent))
        assertEquals(listOf(urgent.id), fresh(reply)!!.categoryIds)
        next.await().toastAction!!.uiAction!!.undo()
        // After undo, both messages have empty category lists again.
        assertEquals(listOf(emptyList<Long>(), emptyList()), listOf(fresh(report)!!.categoryIds, fresh(reply)!!.categoryIds))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `sender to the Important inbox with the AI signature`() = runComposeUiTest {
        var handled: Boolean? = null
        setContent {
            // The dialog view is composed so the test can click its buttons. act suspends until
            // the dialog is answered, so it is started from LaunchedEffect.
            RendaVanThemePreview { UserActionDialogView(dialogs) }
            LaunchedEffect(Unit) { handled = act(EmailToolbarId.ChangeToImportant, report) }
        }
        onNodeWithText("Save the sender's signature with AI").performClick()
        // Waits up to 5 s for the AI-filled signature text to appear before clicking Add.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Sales Analyst", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Add").performClick()
        waitUntil(timeoutMillis = 5_000) { handled != null }
        assertEquals(true, handled)
        // The copy has important = false, so the Important result cannot come from the message's
        // own flag.
        assertEquals(FocusedInbox.InboxImportant, ServiceLocator.mailActions.focusedInboxOf(fresh(report)!!.copy(important = false)))
        assertEquals("Sales Analyst", ServiceLocator.aiIntelligenceController.getSignature("bob@example.org")?.title)
    }

    @Test
    fun `send again sends an outbox message and it lands in Sent`() = runBlocking {
        val drafts = folder(Folder.TYPE_DRAFTS)
        val mime = com.ninefolders.hd3.data.mime.MimeCodec.build("alice@example.com", listOf("bob@example.org"), emptyList(), "Retry me", "text")
        // The message is appended to Drafts and sent again from there, with Drafts as the source
        // folder.
        val failed = ServiceLocator.mailActions.append(drafts, mime)
        assertTrue(act(EmailToolbarId.SendAgain, failed, folder = drafts))
        assertTrue("Retry me" in serverSubjects("sent"))
    }

    @Test
    fun `export writes the conversations to a file with a done toast`() = runBlocking {
        val next = nextToast()
        val file = File(dataDir, "export.zip")
        // With a null item, the selection set supplies the conversations. The file goes in as the
        // action's argument.
        selectionSet.add(viewData(report))
        selectionSet.add(viewData(lunch))
        assertTrue(act(EmailToolbarId.ExportMail, null, file))
        assertEquals(2, ZipFile(file).use { it.size() })
        // The done toast counts the two exported conversations.
        assertEquals("2 exported", next.await().messageText)
    }

    @Test
    fun `reply asks the AI reply dialog first when the preference is on`() = runBlocking {
        // With this preference on, Reply shows a dialog first. answerDialog accepts it and keeps
        // the dialog info for the checks below.
        ServiceLocator.preferenceRepository.showAiReply = true
        val shown = answerDialog(DialogUserAction.Ok)
        assertTrue(act(EmailToolbarId.Reply, report))
        val view = shown.value?.additionalView as AiReplyDialogView
        // The dialog's extra view is the AI reply view, and getAiReply builds a reply for the
        // report with the "Re:" subject.
        assertTrue(view.getAiReply(controller, id(report))!!.subject == "Re: Quarterly report draft")
    }

    @Test
    fun `sync, next and previous reach the pane's callbacks`() = runBlocking {
        act(EmailToolbarId.Sync, null)
        // Sync only calls refreshSync, which counts calls.
        assertEquals(1, synced)
        // Next and previous act on the conversation shown in the Details pane, and each callback
        // receives that conversation's id.
        selection.value = MessagePane.Details(viewData(report))
        act(EmailToolbarId.MoveDownMail, null)
        act(EmailToolbarId.MoveUpMail, null)
        assertEquals(listOf("next ${report.id}", "previous ${report.id}"), navigated)
    }

    @Test
    fun `AI summarize, organize and extract contacts run through the AI state store`() = runBlocking {
        // The feature argument picks what is produced: a summary stored under the message id, then
        // an extraction whose first task is checked.
        assertTrue(act(EmailToolbarId.AISummaryAndOrganize, report, AiFeature.AiSummary))
        assertNotNull(aiStore.summaries.value[report.id])
        assertTrue(act(EmailToolbarId.AISummaryAndOrganize, report, AiFeature.AiExtraction))
        assertEquals("Could you review the sales section by Friday?", aiStore.extractions.value[report.id]!!.tasks.first().subject)
        val next = nextToast()
        // Forced contact extraction posts a toast that names the title found and saves it as the
        // sender's signature.
        assertTrue(act(EmailToolbarId.ForceAISummaryAndOrganize, report, AiFeature.AiExtractContact))
        assertTrue("Sales Analyst" in next.await().messageText)
        assertEquals("Sales Analyst", ServiceLocator.aiIntelligenceController.getSignature("bob@example.org")?.title)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the compose window sends a reply that appears in Sent`() = runComposeUiTest {
        // The window object is built without opening a real window, and its root component is
        // shown in ComposeView. The To field starts with the original sender.
        val window = ComposeWindow(ComposeWindowArg(ComposeType.Reply, false, report.id, alice.id), AppRouter())
        setContent { RendaVanThemePreview { ComposeView(window.rootComponent) } }
        assertEquals(listOf("bob@example.org"), window.rootComponent.to.chips.map { it.email })
        // A click anywhere on the Cc field puts the cursor in its input.
        onNodeWithTag("compose_cc").performTouchInput { click(centerRight - Offset(8f, 0f)) }
        // After the click, whichever node has focus is taken to be the Cc input and receives the
        // address.
        onNode(isFocused()).performTextInput("carl@example.org")
        onNode(isFocused()).assertTextContains("carl@example.org")
        onNodeWithTag("compose_body").performTextInput("Looks good. ")
        onNodeWithTag("compose_send").performClick()
        // Waits up to 5 s for a successful send to close the component.
        waitUntil(timeoutMillis = 5_000) { window.rootComponent.isClosed.value }
        assertTrue("Re: Quarterly report draft" in serverSubjects("sent"))
        val sent = messagesIn(Folder.TYPE_SENT).first { it.subject == "Re: Quarterly report draft" }
        assertEquals(listOf("Bob Chen <bob@example.org>"), sent.to)
        // The body starts with the typed text and quotes the original message below it.
        assertTrue(sent.bodyText.startsWith("Looks good.") && "> Hi Alice," in sent.bodyText)
    }

    @Test
    fun `open shows a viewer window and forward as attachment a compose window`() = runBlocking {
        router = AppRouter()
        assertTrue(act(EmailToolbarId.Open, report))
        assertTrue(act(EmailToolbarId.ForwardAsAttachment, report))
        // AppRouter's private windows list is read by reflection. The viewer opened first and the
        // compose window second.
        val windows = AppRouter::class.java.getDeclaredField("windows").apply { isAccessible = true }.get(router) as List<*>
        assertEquals("Quarterly report draft", (windows[0] as MailViewerWindow).rootComponent.conversation.subject)
        val compose = (windows[1] as ComposeWindow).rootComponent
        assertEquals("Fwd: Quarterly report draft", compose.subject.value)
        assertEquals(1, compose.attachments.value.size)
    }

    @Test
    fun `an empty selection is refused without a crash`() = runBlocking {
        for (toolbarId in listOf(
            EmailToolbarId.ChangeToImportant, EmailToolbarId.MoveDownMail, EmailToolbarId.MoveUpMail,
            EmailToolbarId.ForwardAsAttachment, EmailToolbarId.Open, EmailToolbarId.SendAgain,
            EmailToolbarId.NotJunk, EmailToolbarId.ReportJunk, EmailToolbarId.Reply, EmailToolbarId.Delete,
        )) {
            // Each action with no item returns false instead of throwing, and the id is the
            // assertion message.
            assertFalse(act(toolbarId, null), "$toolbarId")
        }
        // NewEmailWithRecipients with -5L as its argument also returns false.
        assertFalse(act(EmailToolbarId.NewEmailWithRecipients, null, -5L))
    }

    /**
     * Builds the view data that the selection set and the Details pane take from a stored message,
     * with display-only fields left empty or at defaults.
     */
    private fun viewData(m: MessageEntity) = ConversationViewData(
        id = id(m), accountId = m.accountKey, mailboxId = m.mailboxKey, subject = m.subject, snippet = m.snippet,
        displayPerson = Person(m.fromName, m.fromAddress.orEmpty()), senders = listOf(m.fromAddress), timestamp = m.timestamp,
        formattedDate = "", read = m.read, flagged = m.flagged, important = m.important, priority = 0,
        showAttachmentIcon = false, isDraft = false, messageType = MessageType.Exchange, categories = emptyList(),
        unifiedCategories = emptyList(), unifiedNumMessages = 1,
    )
}
