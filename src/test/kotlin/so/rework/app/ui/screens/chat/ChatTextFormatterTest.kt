/*
 * Checks the chat text helpers on small inputs. ChatTextFormatter turns server HTML into plain or
 * annotated text, and toHtml turns typed mentions into at tags that read back unchanged.
 * calculateMessageGroupPosition places a message in a group by whether its neighbours fall in the
 * same minute. The member ann has mention id "0", matching the at tag in the sample HTML.
 */
package so.rework.app.ui.screens.chat

import androidx.compose.ui.graphics.Color
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom
import com.ninefolders.hd3.domain.model.chat.MentionMember
import com.ninefolders.hd3.domain.model.chat.MentionMemberInfo
import org.junit.jupiter.api.Test
import so.rework.app.ui.screens.chat.detail.message.ChatMessageGroupPosition
import so.rework.app.ui.screens.chat.input.toHtml
import so.rework.app.ui.screens.chat.util.ChatMessageTextColors
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import so.rework.app.ui.screens.chat.util.isSameDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ChatTextFormatterTest {
    /**
     * The id "0" is what links this member to the at tag with id 0 in the HTML below.
     */
    private val ann = MentionMember(MentionMemberInfo("Ann Lee", "ann@example.com"), "0")

    @Test
    fun htmlBecomesTextWithLinksMentionsAndTheSearchMarked() {
        val html = "See https://example.com/a, <at id=\"0\">Ann Lee</at> &amp; <b>me</b><br>now"
        // The tags are dropped, the at tag becomes "@" plus the name, &amp; becomes &, and <br>
        // becomes a newline. The link is kept as text.
        assertEquals("See https://example.com/a, @Ann Lee & me\nnow", ChatTextFormatter.toPlainText(html))

        val colors = ChatMessageTextColors(searchHighlight = Color.Yellow)
        val text = ChatTextFormatter.buildAnnotatedString("me@example.com", html, listOf(ann), colors, searchKeyword = "now")
        assertEquals("See https://example.com/a, @Ann Lee & me\nnow", text.text)
        val annotations = text.getStringAnnotations(0, text.length).map { it.tag to it.item }
        // Annotations come in text order: the link with its address, then the mention with its
        // member id rather than an address.
        assertEquals(listOf("LINK" to "https://example.com/a", "PERSON" to "0"), annotations)
        // Only the span that starts at the search word gets the highlight background.
        assertEquals(listOf(Color.Yellow), text.spanStyles.filter { it.start == text.text.indexOf("now") }.map { it.item.background })

        // A tag naming no known member stays as plain "@name".
        assertEquals("@Bob", ChatTextFormatter.buildAnnotatedString(null, "<at id=\"3\">Bob</at>", listOf(ann)).text)
    }

    @Test
    fun writtenMentionsBecomeAtTagsTheTextReadsBack() {
        val members = listOf(ChatMemberOfRoom("ann@example.com", "Ann"), ChatMemberOfRoom("al@example.com", "Ann Lee"))
        // "@Ann Lee" is matched whole rather than as "@Ann" followed by " Lee". Ids are numbered
        // in order of appearance, and < is escaped.
        val (html, mentions) = toHtml("@Ann Lee and @Ann <3", members)
        assertEquals("<at id=\"0\">Ann Lee</at> and <at id=\"1\">Ann</at> &lt;3", html)
        // Mention addresses follow the same order as the ids, 0 then 1.
        assertEquals(listOf("al@example.com", "ann@example.com"), mentions)
        assertEquals("@Ann Lee and @Ann <3", ChatTextFormatter.toPlainText(html))
    }

    @Test
    fun messagesGroupOnlyWithinTheSameMinute() {
        // This value divides evenly by 60,000. So adding 1,000 or 2,000 stays in the same minute,
        // while adding 61,000 lands in the next.
        val minute = 1_747_040_400_000L
        assertFalse(isSameDateTime(minute, 0))
        assertEquals(ChatMessageGroupPosition.SINGLE, position(minute, null, null))
        // Both neighbours fall in the same minute, so the message is in the middle of its group.
        assertEquals(ChatMessageGroupPosition.MIDDLE, position(minute + 1000, minute + 2000, minute))
        // The newer message falls a minute later, which ends the group at this message.
        assertEquals(ChatMessageGroupPosition.LAST, position(minute + 1000, minute + 61_000, minute))
    }

    private fun position(time: Long, newer: Long?, older: Long?): ChatMessageGroupPosition {
        // t is passed as the id and in two more fields while the rest stays fixed, so the items
        // differ only by t.
        fun item(t: Long) = com.ninefolders.hd3.domain.model.virtual.ChatMessageItem("$t", 1, "me", t, "bob", null, t, "x")
        return so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags.calculateMessageGroupPosition(item(time), newer?.let(::item), older?.let(::item))
    }
}
