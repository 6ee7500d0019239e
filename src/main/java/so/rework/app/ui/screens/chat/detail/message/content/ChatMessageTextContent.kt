/*
 * Draws the pieces of a chat message's text: the annotated text itself, an inline chip for a
 * mention, and a preview of the message being replied to. The text composable passes every layout
 * result to its ChatMessageTextState first and only then to the caller, so the state already holds
 * the newest layout when the caller reacts. AnnotationRect pairs an annotation range with its
 * rectangle in dp, the text shown there and a private me flag.
 */
package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.chat.MentionMemberInfo
import so.rework.app.ui.screens.chat.util.ChatMessageTextColors
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import so.rework.app.ui.theme.RendaVanTheme

/** Where an annotation of a message text lies (one line of it), and whether it mentions the reader. */
data class AnnotationRect(
    val annotation: AnnotatedString.Range<String>,
    val rect: DpRect,
    val displayText: String?,
    private val me: Boolean,
) {
    /**
     * The flag is reachable only through this method, but as a data class constructor property it
     * still takes part in equals, hashCode and copy.
     */
    fun isMe(): Boolean = me
}

/** The text of [state]; its layout feeds the state, which places the annotation overlays. */
@Composable
internal fun ChatMessageTextContent(
    state: ChatMessageTextState,
    overflow: TextOverflow,
    softWrap: Boolean,
    maxLines: Int,
    textStyle: TextStyle,
    onTextLayout: (TextLayoutResult) -> Unit,
) {
    // The modifier comes from the state, not the caller. Inside onTextLayout the state is updated
    // before the caller's callback runs, so a caller that reads the state there finds this same
    // layout.
    Text(
        text = state.annotatedString,
        modifier = state.modifier,
        style = textStyle,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        onTextLayout = {
            state.updateLayoutResult(it)
            onTextLayout(it)
        },
    )
}

/** A mention drawn as a chip in place of its text. */
@Composable
internal fun InlineMentionChip(
    member: MentionMemberInfo,
    account: AccountEntity?,
    colors: ChatMessageTextColors?,
    hPad: Dp,
    vPad: Dp,
    placeholderText: String,
    textStyle: TextStyle,
) {
    // Emails are compared ignoring case. With no account, the other side is null, equals returns
    // false, and the chip gets the ordinary mention background.
    val isMe = member.emailAddress.equals(account?.emailAddress, ignoreCase = true)
    val textColors = colors ?: ChatMessageTextColors.default()
    // Only the background shows whether the reader is the one mentioned. The padding sits inside
    // the rounded background, so hPad and vPad widen the chip itself.
    Box(
        modifier = Modifier
            .background(if (isMe) textColors.mentionedMeBackground else textColors.mentionBackground, RoundedCornerShape(4.dp))
            .padding(horizontal = hPad, vertical = vPad),
        contentAlignment = Alignment.Center,
    ) {
        // placeholderText is drawn in place of the member's name, and its colour is mentionText in
        // both cases; the member only decides the background.
        Text(text = placeholderText, color = textColors.mentionText, style = textStyle)
    }
}

/** The message a message answers: its sender and the start of its text. */
@Composable
internal fun ChatMessageReplyView(
    chatReply: ChatReply,
    isSendMessage: Boolean,
    isHighlighted: Boolean,
    onClick: (ChatReply) -> Unit,
) {
    // A highlighted reply uses the white font colour for both lines; otherwise both use the
    // secondary text colour.
    val textColor = if (isHighlighted) RendaVanTheme.colorScheme.fontFFFFFF else RendaVanTheme.colorScheme.secondaryText
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the bar's fillMaxHeight
    // follows the text column instead of stretching. Because clickable comes before the padding,
    // the 8dp bottom gap is part of the click area.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .clickable { onClick(chatReply) }
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 2dp bar uses the highlight colour for a message the user sent and the border colour
        // otherwise.
        Box(
            Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(if (isSendMessage) RendaVanTheme.colorScheme.primaryHighlight else RendaVanTheme.colorScheme.secondaryButtonBorder)
        )
        Column {
            Text(text = chatReply.senderName, color = textColor, style = RendaVanTheme.typography.labelMedium)
            // The replied content is turned into plain text first, then cut to two lines with an
            // ellipsis.
            Text(
                text = ChatTextFormatter.toPlainText(chatReply.content),
                color = textColor,
                style = RendaVanTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
