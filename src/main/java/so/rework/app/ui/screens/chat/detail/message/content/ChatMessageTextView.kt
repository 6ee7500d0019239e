/*
 * Renders one chat message's text as a rounded bubble in a row, with an optional quoted reply, a
 * 20-line preview and a full-text dialog. The HTML content is cut to a length limit and turned
 * into an annotated string by ChatTextFormatter, or replaced by a deleted-message placeholder.
 * ChatMessageText then draws it with link and mention annotations. Clicks on LINK annotations open
 * the URI, while PERSON annotations are looked up through the member repository and shown in a
 * user popup at the click offset. Local Compose state ties this together: overflow detected during
 * text layout shows a View all row, which opens a dialog with the full content. Helper functions
 * pick sent or received colors and detect emoji-only text for a larger font.
 */
package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import app.rendavan.desktop.desktop.generated.resources.delete_chat_message
import app.rendavan.desktop.desktop.generated.resources.view_all

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.chat.MentionMember
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem

import java.util.regex.Pattern

import kotlin.Pair

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.data.ServiceLocator
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.screens.chat.commonUI.ChatUserDetailPopup
import so.rework.app.ui.screens.chat.detail.message.ChatMessageGroupPosition
import so.rework.app.ui.screens.chat.detail.message.actionBar.drawBottomLine
import so.rework.app.ui.screens.chat.dialog.ChatTextDetailDialog
import so.rework.app.ui.screens.chat.util.ChatMessageTextColors
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Upper bound, in dp, on the bubble width; the bubble can be narrower when its row weight or
 * content gives it less.
 */
private const val MAX_WIDTH = 400

@Composable
fun RowScope.ChatMessageTextView(
    modifier: Modifier = Modifier,
    account: AccountEntity,
    chatMessage: ChatMessageItem,
    isSendMessage: Boolean,
    isDeletedMessage: Boolean,
    isEditing: Boolean,
    isThread: Boolean,
    isOpenThread: Boolean,
    isHighlighted: Boolean,
    messageGroupPosition: ChatMessageGroupPosition,
    contextMenus: List<OxContextMenuElement>? = emptyList(),
    onDoubleClick: () -> Unit,
    onReplyClick: (ChatReply) -> Unit,
    onDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit
) {
    // Character limit used in two places: to cut the content before formatting, and to force the
    // View all row even when the text fits in 20 lines.
    val MAX_LENGTH = 1200

    // Recomputed whenever the content or reactions change, so an edited message is sliced again.
    // Only this leading slice is formatted for the bubble; the full content is formatted
    // separately for the dialog.
    var slicedText by remember(
        chatMessage.content,
        chatMessage.reactions
    ) {
        if (chatMessage.content.length > MAX_LENGTH) {
            mutableStateOf(chatMessage.content.slice(IntRange(0, MAX_LENGTH)))
        } else {
            mutableStateOf(chatMessage.content)
        }
    }

    // An open thread counts as highlighted, so both states share the highlighted background and
    // text color.
    val colors = if (isSendMessage) ChatSendMessageColors(isEditing, isOpenThread || isHighlighted) else ChatReceiveMessageColors(isEditing, isOpenThread || isHighlighted)
    val messageTextColors =  ChatMessageTextColors.default(isSendMessage = isSendMessage)

    // A deleted message shows only the localized placeholder, styled from 0 to its full length. It
    // has no LINK or PERSON annotations, so clicks on it do nothing.
    val annotatedString = if (isDeletedMessage) {
        buildAnnotatedString {
            append(stringResource(Res.string.delete_chat_message))
            addStyle(
                SpanStyle(
                    color = RendaVanTheme.colorScheme.textButtonDisabledContent
                ),
                0,
                length,
            )
        }
    } else {
        // Mention, mentioned-me and selection backgrounds are all set to the bubble background, so
        // mentions differ from plain text only by their other styling.
        ChatTextFormatter.buildAnnotatedString(
            accountEmail = account.emailAddress,
            htmlContent = slicedText,
            mentionMembers = chatMessage.mentions,
            messageTextColors = messageTextColors.copy(
                mentionedMeBackground = colors.background,
                mentionBackground = colors.background,
                selection = colors.background,
            ),
        )
    }

    // Starts as a length-based guess before the first layout. After that, each onTextLayout
    // sets it when the 20-line limit overflowed or the text was cut to MAX_LENGTH.
    var isOverflow by remember { mutableStateOf(chatMessage.content.length > MAX_LENGTH) }
    var showViewAll by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    // Keyed on the displayed text, so the emoji check runs again only when the text changes. The
    // result switches the font size below.
    val isEmojiOnly = remember(annotatedString.text) { isSingleEmoji(annotatedString.text) }

    // With no reply and empty text, nothing is emitted for this message at all.
    if (chatMessage.chatReply != null || annotatedString.text.isNotEmpty()) {
        val shape = if (isSendMessage) {
            // The corner next to the sender's side is square at the top. The bottom corner on that
            // side is rounded only when this message ends its group. Example: a sent message in
            // the middle of a group gets 16, 0, 0, 16 dp for topStart, topEnd, bottomEnd,
            // bottomStart.
            val bottomEnd = if (messageGroupPosition == ChatMessageGroupPosition.SINGLE || messageGroupPosition == ChatMessageGroupPosition.LAST) 16.dp else 0.dp
            RoundedCornerShape(16.dp, 0.dp, bottomEnd = bottomEnd, 16.dp)
        } else {
            // Mirror of the sent shape: topStart is square, and bottomStart is rounded only for
            // SINGLE or LAST.
            val bottomStart = if (messageGroupPosition == ChatMessageGroupPosition.SINGLE || messageGroupPosition == ChatMessageGroupPosition.LAST) 16.dp else 0.dp
            RoundedCornerShape(0.dp, 16.dp, 16.dp, bottomStart = bottomStart)
        }

        // Holds the tapped member and the tap offset. While it is non-null the user popup is
        // shown; setting it to null closes the popup.
        val selectedMentionMember = remember {
            mutableStateOf<Pair<ChatMemberEntity, Offset>?>(null)
        }

        // weight(1f, false) lets the bubble shrink to its content while taking no more than its
        // share of the row. The background is painted with the same shape the content is clipped
        // to.
        Box(
            modifier = modifier
                .weight(1f, false)
                .widthIn(max = MAX_WIDTH.dp)
                .height(IntrinsicSize.Min)
                .background(
                    color = colors.background,
                    shape = shape,
                )
                .clip(shape = shape)
        ) {
            // IntrinsicSize.Max makes the column as wide as its widest child, so the reply view
            // and the divider match the text width.
            Column(
                modifier = Modifier
                    .padding(
                        horizontal = 16.dp,
                        vertical = 12.dp,
                    )
                    .width(IntrinsicSize.Max),
                horizontalAlignment = Alignment.Start,
            ) {
                // The quoted reply sits above the text, and tapping it passes this ChatReply to
                // onReplyClick.
                chatMessage.chatReply?.let {
                    ChatMessageReplyView(
                        chatReply = it,
                        isSendMessage = isSendMessage,
                        isHighlighted = isHighlighted,
                        onClick = onReplyClick,
                    )
                }

                // Emoji-only text (one or two code points, see isSingleEmoji) is drawn at 42sp
                // instead of 14sp.
                val style = if (isEmojiOnly) {
                    RendaVanTheme.typography.bodyMedium.copy(
                        color = colors.text,
                        fontSize = 42.sp
                    )
                } else {
                    RendaVanTheme.typography.bodyMedium.copy(
                        color = colors.text,
                        fontSize = 14.sp
                    )
                }

                // Only ContextTextEntry elements become desktop context menu items, and other
                // element types are dropped. A null list yields no items.
                ContextMenuDataProvider(
                    items = {
                        contextMenus.orEmpty().filterIsInstance<OxContextMenuElement.ContextTextEntry>().map { ContextMenuItem(it.text, it.onClick) }
                    }
                ) {
                    // The preview is capped at 20 lines. Each layout pass updates isOverflow,
                    // which decides whether the View all row appears below.
                    ChatMessageText(
                        text = annotatedString,
                        account = account,
                        messageTextColors = messageTextColors,
                        mentionMembers = chatMessage.mentions ?: emptyList(),
                        maxLines = 20,
                        textStyle = style,
                        onTextLayout = { isOverflow = it.didOverflowHeight || chatMessage.content.length > MAX_LENGTH },
                        onAnnotationClick = { annotatedString: AnnotatedString.Range<String>, offset: Offset ->
                            when (annotatedString.tag) {
                                "LINK" -> {
                                    // For LINK annotations the item is the URI string passed to
                                    // the platform handler. Annotations with tags other than LINK
                                    // or PERSON are ignored.
                                    uriHandler.openUri(annotatedString.item)
                                }
                                "PERSON" -> {
                                    // A PERSON annotation carries the mention's index in
                                    // chatMessage.mentions as a string. A non-numeric or
                                    // out-of-range index, or a member the repository cannot find,
                                    // yields null, which closes any open popup.
                                    val index = annotatedString.item.toIntOrNull()
                                    val mentionMember = index?.let { chatMessage.mentions?.getOrNull(it) }
                                    selectedMentionMember.value = mentionMember?.toMemberEntity(account.id)?.let {
                                        it to offset
                                    }
                                }
                            }
                        }
                    )
                }

                // Overflow
                if (isOverflow) {
                    // A divider followed by a clickable View all row. Clicking the row sets
                    // showViewAll, which opens the full-text dialog further down.
                    Column(Modifier, horizontalAlignment = Alignment.Start) {
                        Row(
                            modifier = Modifier.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The weighted box fills the row width, so the line drawn by
                            // drawBottomLine spans the whole bubble.
                            Box(modifier = Modifier
                                .drawBottomLine()
                                .weight(1f))
                        }
                        Row(
                            modifier = Modifier
                                .clickable {
                                    showViewAll = true
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                modifier = Modifier.weight(1f),
                                text = stringResource(Res.string.view_all),
                                style = RendaVanTheme.typography.labelMedium,
                                color = colors.text,
                            )

                            Icon(
                                modifier = Modifier.size(24.dp),
                                painter = painterResource(Res.drawable.chevron_right),
                                contentDescription = null,
                                tint = colors.text
                            )
                        }
                    }
                }

                // The dialog formats the whole unsliced content again, with default text colors
                // except the mention text color. Closing it clears showViewAll, which removes the
                // dialog.
                if (showViewAll) {
                    val annotatedString = ChatTextFormatter.buildAnnotatedString(accountEmail = account.emailAddress, htmlContent = chatMessage.content, mentionMembers = chatMessage.mentions, messageTextColors = ChatMessageTextColors(mentionText = RendaVanTheme.colorScheme.font35b4e3))

                    ChatTextDetailDialog(
                        text = annotatedString,
                        currentAccount = account,
                        mentions = chatMessage.mentions ?: emptyList(),
                        onClose = { showViewAll = false },
                    )
                }

                // The float tap offset is truncated to whole pixels, for example (12.7, 40.2)
                // becomes IntOffset(12, 40). Each action forwards the same selected member, and
                // dismissing clears the selection.
                selectedMentionMember.value?.also { selectedValue ->
                    val offset = selectedValue.second

                    ChatUserDetailPopup(
                        currentAccount = account,
                        offset = IntOffset(x = offset.x.toInt(), y = offset.y.toInt()),
                        member = selectedValue.first,
                        onClick = { },
                        onDirectMessage = { onDirectMessage(selectedValue.first) },
                        onSendMail = { onSendMail(selectedValue.first) },
                        onContact = { onShowContact(selectedValue.first) },
                        onDismissRequest = { selectedMentionMember.value = null }
                    )
                }
            }
        }
    }
}

/**
 * Background priority is highlighted, then editing, then the normal send background. Text uses
 * fontFFFFFF only when highlighted. Selection is a fixed white at 40% alpha.
 */
@Composable
private fun ChatSendMessageColors(
    isEditing: Boolean = false,
    isHighlighted: Boolean = false,
): ChatMessageColors {
    return ChatMessageColors(
        background = if (isHighlighted) {
            Color(0xFF374151)
        } else {
            if (isEditing) {
                RendaVanTheme.colorScheme.chatMessageEditingBackground
            } else {
                RendaVanTheme.colorScheme.chatMessageSendBackground
            }
        },
        text = if (isHighlighted) RendaVanTheme.colorScheme.fontFFFFFF else RendaVanTheme.colorScheme.primaryText,
        selection = Color.White.copy(0.4f),
    )
}

/**
 * Same priority as the sent colors, with the receive background and the theme's chat selection
 * color instead.
 */
@Composable
private fun ChatReceiveMessageColors(
    isEditing: Boolean = false,
    isHighlighted: Boolean = false,
): ChatMessageColors {
    return ChatMessageColors(
        background = if (isHighlighted) {
            Color(0xFF374151)
        } else {
            if (isEditing) {
                RendaVanTheme.colorScheme.chatMessageEditingBackground
            } else {
                RendaVanTheme.colorScheme.chatMessageReceiveBackground
            }
        },
        text = if (isHighlighted) RendaVanTheme.colorScheme.fontFFFFFF else RendaVanTheme.colorScheme.primaryText,
        selection = RendaVanTheme.colorScheme.chatTextSelection,
    )
}

/**
 * True only when every character is an other-symbol, an unassigned code point, a zero-width joiner
 * or a variation selector, and the string has one or two code points. Example: a symbol followed
 * by U+FE0F is two code points, so true. Two symbols joined by U+200D make three, so false. Empty
 * text fails the regex, since it needs at least one character.
 */
fun isSingleEmoji(text: String): Boolean {
    val emojiPattern = Pattern.compile("^[\\p{So}\\p{Cn}\\u200D\\uFE0F]+$", Pattern.UNICODE_CHARACTER_CLASS)
    if (!emojiPattern.matcher(text).matches()) {
        return false
    }

    val codePointsArray = text.codePoints().toArray()
    return codePointsArray.size in 1..2
}

/**
 * Looks the member up by account id and email through the repository from ServiceLocator. It
 * returns null when no member is found. It runs inside the PERSON click handler, once for each
 * click.
 */
fun MentionMember.toMemberEntity(accountId: Long): ChatMemberEntity? {
    return ServiceLocator.chatMemberRepository.findMember(
        accountId = accountId,
        memberEmail =  this.member.emailAddress
    )
}
