/*
 * Drives the chat pane's Compose UI against the example account server data in
 * stubs/accountserver-data, with alice's account signed in. It checks both what the pane shows and
 * what the account server's chat store recorded. Every test starts with showDesignRoom. That
 * helper builds a DefaultChatPaneComponent on the UI thread under a lifecycle that destroyPane
 * ends after the test. It renders ChatPaneView with a UriHandler that records links, then opens
 * the "Design team" room. The mail, contact and link callbacks append to the mailed, shown and
 * opened lists, which the tests compare against. Changes on the server are polled with waitUntil
 * rather than read once.
 */
package so.rework.app.ui.screens.chat

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The chat pane over the account server stand-in's example data, alice signed in. */
@OptIn(ExperimentalTestApi::class)
class ChatPaneTest {
    /**
     * JUnit gives each test a fresh directory. ServiceLocator keeps its data there, and the
     * downloads folder and the files a test writes also go under it.
     */
    @TempDir
    lateinit var dataDir: File
    /**
     * Addresses handed to onSendMail, in call order. A test expects exactly the one entry its
     * click produced.
     */
    private val mailed = mutableListOf<String>()
    /**
     * Addresses handed to onShowContact by the avatar card's Contacts action.
     */
    private val shown = mutableListOf<String>()
    /**
     * URIs the pane passed to LocalUriHandler, collected by the recording handler in
     * showDesignRoom.
     */
    private val opened = mutableListOf<String>()
    /**
     * A getter, so it is read on each use, after signIn has run ServiceLocator.open, and not once
     * when JUnit constructs the test instance.
     */
    private val server get() = ServiceLocator.accountServer.chat

    /**
     * Opens ServiceLocator over the temporary directory and the example server data, then adds
     * alice's account. runBlocking makes both suspend calls finish before the test body runs.
     */
    @BeforeEach
    fun signIn() = runBlocking {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val repo = ServiceLocator.accountRepository
        repo.addAccount(repo.signIn("eas", "alice@example.com"))
        // Makes runBlocking, and so this method, return Unit rather than the last call's value,
        // because JUnit lifecycle methods must return void.
        Unit
    }

    /**
     * Each test gets its own registry, because JUnit makes a new instance per test by default.
     * showDesignRoom resumes it and destroyPane destroys it.
     */
    private val lifecycle = LifecycleRegistry()

    // The pane of one test stops working before the next test starts.
    @AfterEach
    fun destroyPane() = lifecycle.destroy()

    // The pane is built on the UI thread, and the tests call it there once the composition is
    // idle (runOnIdle), as the program does; from the test's thread its state would change beside
    // the composition.
    private fun ComposeUiTest.showDesignRoom(): DefaultChatPaneComponent {
        // runOnUiThread returns what the block builds. The registry is resumed before it is
        // wrapped in the context, so the component starts out resumed.
        val pane = runOnUiThread {
            DefaultChatPaneComponent(
                DefaultComponentContext(lifecycle.apply { resume() }),
                downloadDir = File(dataDir, "downloads"),
                onSendMail = { mailed += it },
                onShowContact = { shown += it },
            )
        }
        // Records the URI instead of opening a browser, so the link test can check the exact
        // address clicked.
        val uriHandler = object : UriHandler {
            override fun openUri(uri: String) {
                opened += uri
            }
        }
        setContent {
            // Both locals are provided above RendaVanTheme, so the theme and every link inside
            // ChatPaneView read the test's font family and handler.
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily, LocalUriHandler provides uriHandler) {
                RendaVanTheme { ChatPaneView(pane) }
            }
        }
        // The room list fills in after the first composition. Clicking before the name appears
        // would find no node, so the helper waits first.
        waitText("Design team")
        onNodeWithText("Design team").performClick()
        // Waiting for a message in that room means every test begins with the room's messages on
        // screen.
        waitText("Sure, looking now.")
        return pane
    }

    /**
     * Polls the semantics tree until at least one node carries the text. The whole text must match
     * unless substring is true. After 10 seconds waitUntil throws and the test fails.
     */
    private fun ComposeUiTest.waitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Room rows are excluded so that a row whose text also contains the message does not add a
     * second match. onNode must resolve to exactly one node before performMouseInput.
     */
    private fun ComposeUiTest.rightClick(text: String) =
        onNode(hasText(text, substring = true) and !hasTestTag("chatRoom")).performMouseInput { rightClick() }

    @Test
    fun paneComposesRoomsAndMessagesFromStandInData() = runComposeUiTest {
        showDesignRoom()
        // Carol's room has one unread message.
        assertEquals(2, onAllNodes(hasTestTag("chatRoom")).fetchSemanticsNodes().size)
        // Both texts must sit in the same merged room node, so the "1" is that room's own count,
        // not a number elsewhere on screen.
        onNode(hasTestTag("chatRoom") and hasText("Carol Diaz") and hasText("1")).assertExists()
        // The mention is a chip over the text, the reply shows what it answers, the file its name.
        waitText("@Alice Martin", substring = true)
        waitText("review-notes.txt")
        waitText("Header spacing fixed, see the swatch.")
        // At least two nodes hold the question: the message itself and the reply's copy of what it
        // answers.
        assertTrue(onAllNodesWithText("could you check the header spacing?", substring = true).fetchSemanticsNodes().size >= 2)
        // The reader's own message sits at the end of the list.
        val listRight = onNodeWithTag("chatMessages").getBoundsInRoot().right
        val own = onNode(hasText("Header spacing fixed, see the swatch.") and hasAnyAncestor(hasTestTag("chatMessages")))
        assertTrue(listRight - own.getBoundsInRoot().right < 64.dp)
    }

    @Test
    fun sendingAMessageWritesTheMentionAndLineBreakForTheServer() = runComposeUiTest {
        showDesignRoom()
        // In this text, index 16 is the comma after the name and 17 the following space. So
        // TextRange(16, 18) selects exactly ", ".
        onNodeWithTag("chatInput").performTextInput("Thanks @Bob Chen, see you")
        // Shift+Enter replaces the selected ", " with a line break; Enter alone sends.
        onNodeWithTag("chatInput").performTextInputSelection(TextRange(16, 18))
        onNodeWithTag("chatInput").performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        onNodeWithTag("chatInput").performKeyInput { pressKey(Key.Enter) }
        waitText("Thanks", substring = true)
        // The typed mention becomes an at tag numbered 0, and the Shift+Enter break becomes <br>
        // in the html sent to the server.
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design").last().html == "Thanks <at id=\"0\">Bob Chen</at><br>see you" }
        // The mention list carries the member's address, resolved from the name typed after the @.
        assertEquals(listOf("bob@example.org"), server.messages("alice@example.com", "design").last().mentions)
    }

    @Test
    fun aReactionChipTogglesTheReaderAndShowsWhoReacted() = runComposeUiTest {
        showDesignRoom()
        // The first thumbs-up node is a reaction chip. Clicking it adds alice's reaction to that
        // message.
        onAllNodesWithText("👍").onFirst().performClick()
        // Index 2 in the server's list is the message whose chip was clicked. The wait ends once
        // alice appears among its reactions.
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design")[2].reactions.any { it.email == "alice@example.com" } }
        // A tap on the chips opens who reacted, counting the reactions, under the chips; a
        // member's card there writes them a mail.
        waitText("Reactions (3)")
        val chips = onAllNodesWithText("👍").onFirst().fetchSemanticsNode().boundsInWindow
        // The who-reacted panel must start between 0 and 100 window units below the chips' bottom
        // edge, which puts it under the chips and not above or far away.
        assertTrue(onNodeWithText("Reactions (3)").fetchSemanticsNode().boundsInWindow.top - chips.bottom in 0f..100f)
        // Bob's entry is the clickable node holding both his name and the emoji. Its card has the
        // Email action, which reaches onSendMail.
        onNode(hasText("Bob Chen") and hasText("👍") and hasClickAction()).performClick()
        onNodeWithText("Email").performClick()
        assertEquals(listOf("bob@example.org"), mailed)
    }

    @Test
    fun rightClickActionsReplyDeleteAndShowReadStatus() = runComposeUiTest {
        val pane = showDesignRoom()
        // An edit goes on after the old text.
        rightClick("Sure, looking now.")
        onNodeWithText("Edit message").performClick()
        waitText("Editing message")
        onNodeWithTag("chatInput").performTextInput(" Soon.")
        onNodeWithTag("chatSend").performClick()
        // The server keeps the same message, id 3, and replaces its html, rather than adding a new
        // message.
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design").first { it.id == 3L }.html == "Sure, looking now. Soon." }

        rightClick("Sure, looking now.")
        onNodeWithText("Reply").performClick()
        waitText("Replying to Alice Martin", substring = true)
        onNodeWithTag("chatInput").performTextInput("Done")
        onNodeWithTag("chatSend").performClick()
        // The new last message answers message 3, the one that was right-clicked.
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design").last().replyTo == 3L }

        rightClick("Header spacing fixed")
        onNodeWithText("Delete message").performClick()
        waitText("This message was deleted.")
        // Message 6 stays in the server's list with its deleted flag set, while the pane shows the
        // deleted placeholder in its place.
        assertTrue(server.messages("alice@example.com", "design").first { it.id == 6L }.deleted)

        // Bob and carol have both read carol's notes.
        rightClick("Here are my notes")
        onNodeWithText("Seen by").performClick()
        // 0 of the 2 other members have the notes unread.
        waitText("Unread 0 / 2")
        // Sending the reply cleared the pane's reply target, so it is still null after the later
        // actions.
        assertEquals(null, pane.replyTo.value)
    }

    @Test
    fun aFailedMessageCanBeResentOrDeleted() = runComposeUiTest {
        val pane = showDesignRoom()
        val file = File(dataDir, "plan.txt")
        // plan.txt does not exist yet when the message is sent. runOnIdle calls the pane on the UI
        // thread once the composition is idle.
        runOnIdle { pane.sendMessage("plan", emptyList(), listOf(file), inThread = false) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("plan.txt")).fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 10_000) { pane.messages.value.last().isSendFailed }
        // The file is written only after the send has failed, so the resend finds it.
        file.writeText("the plan")
        // Exactly one Resend button must show, that of the one failed message.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Resend message").fetchSemanticsNodes().size == 1 }
        onNodeWithContentDescription("Resend message").performClick()
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design").last().files.map { it.name } == listOf("plan.txt") }

        // gone.txt is never created, so this message stays failed.
        runOnIdle { pane.sendMessage("again", emptyList(), listOf(File(dataDir, "gone.txt")), inThread = false) }
        waitUntil(timeoutMillis = 10_000) { pane.messages.value.last().isSendFailed }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Delete message").fetchSemanticsNodes().size == 1 }
        // Deleting the failed message removes it from the pane without touching the sent one
        // before it.
        onNodeWithContentDescription("Delete message").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("again")).fetchSemanticsNodes().isEmpty() }
        // The last message is again the resent one, whose content is "plan".
        assertEquals("plan", pane.messages.value.last().content)
    }

    @Test
    fun commentsOpenTheThreadAndSearchFindsAMessage() = runComposeUiTest {
        val pane = showDesignRoom()
        rightClick("Here are my notes")
        // Comments opens the thread of the notes message (id 4), showing its existing reply.
        onNodeWithText("Comments").performClick()
        waitText("Thanks, I will fold them in.")
        onNodeWithTag("chatThreadInput").performTextInput("Read them too")
        onNodeWithTag("chatThreadSend").performClick()
        // The thread reply goes to the server with parent 4, the message the thread belongs to.
        waitUntil(timeoutMillis = 10_000) { server.messages("alice@example.com", "design").last().parent == 4L }

        runOnIdle { pane.onSearchQueryChange("swatch") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("chatSearchResults")).fetchSemanticsNodes().isNotEmpty() }
        // While searching, the pane's message list holds only the matches. Here that is message 6,
        // whose text contains "swatch".
        assertEquals(listOf("6"), pane.messages.value.map { it.messageId })
        onNode(hasText("swatch", substring = true) and hasAnyAncestor(hasTestTag("chatSearchResults"))).performClick()
        // Clicking the result brings back more than the one match, the messages around it.
        waitUntil(timeoutMillis = 10_000) { pane.messages.value.size > 1 }
    }

    @Test
    fun aMentionOpensTheMembersCard() = runComposeUiTest {
        showDesignRoom()
        waitText("@Alice Martin", substring = true)
        // The chip's own text ends with a space, so the exact match needs it.
        onNodeWithText("@Alice Martin ").performClick()
        waitText("alice@example.com")
        onNodeWithText("Email").performClick()
        assertEquals(listOf("alice@example.com"), mailed)
    }

    // Bob's and carol's avatars show their initials.
    @Test
    fun anAvatarsCardShowsTheContactOrOpensTheDirectRoom() = runComposeUiTest {
        val pane = showDesignRoom()
        // Bob's avatar shows "B". The card that opens lists his address.
        onNodeWithText("B").performClick()
        waitText("bob@example.org")
        // No node may read just "bob", the part of his address before the @.
        onNodeWithText("bob").assertDoesNotExist()
        onNodeWithText("Contacts").performClick()
        // The card's Contacts action passes the member's address to onShowContact.
        assertEquals(listOf("bob@example.org"), shown)
        onNodeWithText("C").performClick()
        waitText("carol@example.com")
        onNodeWithText("Chat").performClick()
        // Chat opens the direct room with carol, which the pane then selects.
        waitUntil(timeoutMillis = 10_000) { pane.selectedRoom.value?.name == "Carol Diaz" }
    }

    // The card's offset is worked out in pixels, so it lands at the same place in dp whatever the
    // screen's scale.
    @Test
    fun anAvatarsCardOpensInTheSamePlaceUnderADensityOfTwo() {
        // Runs a whole Skiko UI test with the window scaled by density, so both runs are 1024 by
        // 768 dp. It returns how far the card's address sits below the message list's top, divided
        // by density to give dp.
        fun cardBelowListTop(density: Float): Float {
            var dp = 0f
            runSkikoComposeUiTest(Size(1024f * density, 768f * density), Density(density)) {
                showDesignRoom()
                onNodeWithText("B").performClick()
                waitText("bob@example.org")
                dp = (onNodeWithText("bob@example.org").fetchSemanticsNode().boundsInWindow.top - onNodeWithTag("chatMessages").fetchSemanticsNode().boundsInWindow.top) / density
            }
            return dp
        }
        // Allows 4 dp of difference. If the card is 120 px below the list at density 1, it must be
        // 236 to 244 px below at density 2.
        assertEquals(cardBelowListTop(1f), cardBelowListTop(2f), 4f)
    }

    @Test
    fun aLinkOpensInTheBrowserOrIsCopied() = runComposeUiTest {
        showDesignRoom()
        val url = "https://example.com/mockups/v2"
        // The unmerged tree reaches the text node that carries the GetTextLayoutResult action.
        // performScrollTo brings it into view before the clicks.
        val text = onNode(hasText(url, substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult), useUnmergedTree = true).performScrollTo()
        // The action appends the text's layout to the list it is given, and the first entry is
        // that layout.
        val layout = mutableListOf<TextLayoutResult>().also { text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.first()
        // Index 4 past the link's start is a character inside the link, so the centre of its box
        // is a point on the link.
        val link = layout.getBoundingBox(layout.layoutInput.text.indexOf(url) + 4).center
        text.performMouseInput { click(link) }
        assertEquals(listOf(url), opened)
        text.performMouseInput { rightClick(link) }
        onNodeWithText("Copy link").performClick()
        // Reads the AWT system clipboard, which needs a display, because a headless toolkit throws
        // here.
        assertEquals(url, Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun aLongMessageThatFitsTwentyLinesKeepsViewAll() = runComposeUiTest {
        val pane = showDesignRoom()
        // 750 repetitions of "i " make a 1,500-character message. The pane is expected to offer
        // View all for it.
        runOnIdle { pane.sendMessage("i ".repeat(750), emptyList(), emptyList(), inThread = false) }
        waitText("View all")
    }
}
