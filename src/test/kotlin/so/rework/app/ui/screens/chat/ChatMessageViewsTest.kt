/*
 * Composes single parts of a chat message alone from hand-built entities, to reach states the full
 * pane's data does not bring about: a flag change while shown, a room's read markers moving and a
 * link that ends exactly at a soft wrap. Each test changes snapshot state from outside the
 * composition and waits for idle or for a node before asserting, since the change only shows after
 * the next recomposition.
 */
package so.rework.app.ui.screens.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.chat.ChatLastReadMessageId
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import org.junit.jupiter.api.Test
import so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageFloatingActionBar
import so.rework.app.ui.screens.chat.detail.message.content.ChatMessageTextContent
import so.rework.app.ui.screens.chat.detail.message.content.ChatMessageTextState
import so.rework.app.ui.screens.chat.detail.message.unread.ChatMessageReadStatusView
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import kotlin.test.assertEquals

/** Parts of a message composed alone, for cases the pane's data cannot bring about. */
@OptIn(ExperimentalTestApi::class)
class ChatMessageViewsTest {
    @Test
    fun theFloatingBarFollowsAChangeOfTheFlags() = runComposeUiTest {
        // The message is built from positional fields with plain text Hi.
        val message = ChatMessageItem("1", 1, "alice@example.com", 1, "bob@example.org", null, 0, "Hi")
        val room = ChatRoomEntity(1, 1, "design", "Design team", emptyList(), emptyList())
        // Snapshot state, so setting it below recomposes the bar.
        var isThread by mutableStateOf(false)
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                RendaVanTheme {
                    // The flags are rebuilt on every composition, so a change of isThread, the
                    // tenth argument, reaches the bar.
                    val flags = ChatMessageFlags.create(message, null, null, false, false, false, false, isThread, false, false, false, false, true)
                    ChatMessageFloatingActionBar(chatMessage = message, flags = flags, chatRoom = room, onActionClick = {})
                }
            }
        }
        // Reaction, Comments, Reply and More (for Copy and Seen by).
        assertEquals(4, onAllNodes(hasClickAction()).fetchSemanticsNodes().size)
        isThread = true
        // In a thread: Reaction, Reply and Copy, with no More.
        waitForIdle()
        // After the recomposition only three clickable actions remain.
        assertEquals(3, onAllNodes(hasClickAction()).fetchSemanticsNodes().size)
    }

    // Carol has read up to message 4, so alice's message 6 is unread by her until she reads it.
    @Test
    fun theReadStatusCountFollowsTheRoomWhileItIsOpen() = runComposeUiTest {
        // Message 6 is sent by the same address as the reader side, the first field after the id.
        val message = ChatMessageItem("6", 1, "alice@example.com", 6, "alice@example.com", null, 0, "Fixed")
        val members = listOf(ChatMemberOfRoom("bob@example.org", "Bob Chen"), ChatMemberOfRoom("carol@example.com", "Carol Diaz"))
        // Builds the room with the first member read up to 6 and the second up to carolRead.
        fun room(carolRead: Long) = ChatRoomEntity(1, 1, "design", "Design team", members,
            listOf(ChatLastReadMessageId("bob@example.org", 6), ChatLastReadMessageId("carol@example.com", carolRead)))
        var room by mutableStateOf(room(4))
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                RendaVanTheme { ChatMessageReadStatusView(chatMessage = message, chatRoom = room, onClick = {}) }
            }
        }
        // With the second member at 4, one of the two members has not read message 6.
        waitUntilExactlyOneExists(hasText("Unread 1 / 2"), 10_000)
        // The room is swapped through state, not by setting content again, so the view must follow
        // while composed.
        room = room(6)
        waitUntilExactlyOneExists(hasText("Unread 0 / 2"), 10_000)
    }

    @Test
    fun aLinkEndingAtASoftWrapGetsOneRectOnItsOwnLine() = runComposeUiTest {
        val plain = "Look here then read on below"
        val style = TextStyle(fontSize = 14.sp)
        // Written during composition and read in the assertions after idle.
        var wrapAt = 0
        lateinit var state: ChatMessageTextState
        setContent {
            val density = LocalDensity.current
            // The measurer lays out the same text and style as the view below, at the same width.
            val measurer = rememberTextMeasurer()
            // The link runs to the end of the first line (its trailing space included), so its
            // exclusive end is the second line's first character.
            wrapAt = measurer.measure(plain, style, constraints = Constraints(maxWidth = with(density) { 120.dp.roundToPx() })).getLineEnd(0)
            // remember builds the state once, on the first composition, after wrapAt has its
            // value.
            state = remember {
                ChatMessageTextState(buildAnnotatedString { append(plain); addStringAnnotation("LINK", "https://example.com", 0, wrapAt) }, null, emptyList(), density)
            }
            // The same 120 dp width and style as measured, so the view wraps at the same place.
            Box(Modifier.width(120.dp)) { ChatMessageTextContent(state, TextOverflow.Clip, true, Int.MAX_VALUE, style) {} }
        }
        runOnIdle {
            // The view's own layout wraps where the measurer did, so the link ends exactly at the
            // second line's start.
            assertEquals(wrapAt, state.layoutResult!!.getLineStart(1))
            // The link's end at the next line's start adds no empty rect there, leaving exactly
            // one.
            assertEquals(1, state.overlayBoxRects.value.size)
        }
    }
}
