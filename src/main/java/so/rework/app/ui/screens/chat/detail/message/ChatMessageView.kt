/*
 * Draws one chat message in Compose, with the layout chosen by the `ChatMessageFlags` values. The
 * outer column records its position on every layout pass as an offset relative to an ancestor. The
 * inner row shows an avatar slot, an optional sender name and time header, the message body and
 * its accessories. Callbacks go unchanged to the child views, except the avatar click, which also
 * receives the recorded offset.
 */
package so.rework.app.ui.screens.chat.detail.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.ninefolders.hd3.data.model.ChatMemberProxy
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem

import so.rework.app.ui.screens.chat.commonUI.ChatUserAvatarView
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatFileAction
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageAction
import so.rework.app.ui.screens.chat.detail.message.container.ChatMessageAccessoriesView
import so.rework.app.ui.screens.chat.detail.message.container.ChatMessageContainer
import so.rework.app.ui.screens.chat.detail.message.container.ChatMessageDateTimeText
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Builds the padded, aligned outer column and passes every input to `MessageContent`, together
 * with two values computed here: the avatar size and the last measured avatar offset.
 */
@Composable
fun ChatMessageView(
    account: AccountEntity,
    chatMessage: ChatMessageItem,
    flags: ChatMessageFlags,
    chatRoom: ChatRoomEntity,
    downloadingFiles: List<Long>,
    onAvatarClick: (ChatMemberEntity, IntOffset) -> Unit,
    onMessageAction: (ChatMessageAction) -> Unit,
    onImageClick: (Int) -> Unit,
    onFileClick: (ChatFileAction) -> Unit,
    onReplyClick: (ChatReply) -> Unit,
    onReactionClick: (ChatReactionInput) -> Unit,
    onDoubleClick: () -> Unit,
    onCommentClick: () -> Unit,
    onSendDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit,
) {
    val density = LocalDensity.current
    // Written by `onGloballyPositioned` after each layout and read only when the avatar is
    // clicked, so a click receives the position from the latest layout pass.
    var avatarOffset by remember { mutableStateOf(IntOffset.Zero) }
    // Keyed on the two flags it reads, so it is recomputed only when they change. A sent message
    // gets 0.dp, which makes the avatar column take no width. A thread message gets 32.dp, and any
    // other received message gets 48.dp.
    val avatarImageSize by remember(flags.isSendMessage, flags.isThread) {
        mutableStateOf(
            if (flags.isSendMessage) {
                0.dp
            } else {
                if (flags.isThread) {
                    32.dp
                } else {
                    48.dp
                }
            }
        )
    }

    // Vertical padding follows the message's place in the author's run. Top is 4.dp only for the
    // author's last message. Bottom is 2.dp when the message is neither the author's last nor in
    // the same date-time group as the previous one. Otherwise bottom is 8.dp for the author's
    // first message and 4.dp for the rest.
    Column(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                // Vertical position relative to the grandparent's top, used to anchor the avatar popup
                var yHeight = with(density) { coordinates.parentCoordinates?.parentCoordinates?.positionInRoot()?.y?.toDp() }
                // With no grandparent coordinates the subtraction below removes nothing, so the
                // offset becomes the column's plain root y.
                if (yHeight == null) {
                    yHeight = 0.dp
                }

                // Worked example: the column sits at root y = 900 px and the grandparent at 300
                // px, so the offset is (0, 600). The grandparent value is converted to dp and back
                // with `roundToPx`, so the result can differ by a rounding step from a pure pixel
                // subtraction.
                val y = with(density) { coordinates.positionInRoot().y.toInt() }
                // The x offset is always 0. The y is the column's root position minus its
                // grandparent's root position (both in pixels), so the avatar popup is anchored to
                // the message's place inside that ancestor rather than to the screen.
                avatarOffset = IntOffset(x = 0, y = y - with(density) { yHeight.roundToPx() })
            }
            .fillMaxWidth()
            .padding(
                start = 16.dp,
                top = if (flags.isLastMessageByAuthor) 4.dp else 0.dp,
                end = 16.dp,
                bottom = if (flags.isLastMessageByAuthor.not() && flags.isLastMessageDateTimeSame.not()) 2.dp else
                    if (flags.isFirstMessageByAuthor) 8.dp else 4.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
            ,
        horizontalAlignment = if (flags.isSendMessage) {
            // The reader's own messages sit at the end, the others at the start.
            Alignment.End
        } else {
            Alignment.Start
        },
    ) {
        MessageContent(
            account = account,
            chatMessage = chatMessage,
            flags = flags,
            chatRoom = chatRoom,
            downloadingFiles = downloadingFiles,
            avatarImageSize = avatarImageSize,
            avatarOffset = avatarOffset,
            onAvatarClick = onAvatarClick,
            onMessageAction = onMessageAction,
            onImageClick = onImageClick,
            onFileClick = onFileClick,
            onReplyClick = onReplyClick,
            onReactionClick = onReactionClick,
            onDoubleClick = onDoubleClick,
            onCommentClick = onCommentClick,
            onSendDirectMessage = onSendDirectMessage,
            onSendMail = onSendMail,
            onShowContact = onShowContact,
        )
    }

    DisposableEffect(key1 = chatMessage.messageId) {
        onDispose { }
    }
}

/**
 * Lays out the avatar column beside a content column. The content column stacks the optional name
 * and time header, the message container and the accessories, with alignment mirrored for sent
 * messages.
 */
@Composable
private fun MessageContent(
    account: AccountEntity,
    chatMessage: ChatMessageItem,
    flags: ChatMessageFlags,
    chatRoom: ChatRoomEntity,
    downloadingFiles: List<Long>,
    avatarImageSize: Dp,
    avatarOffset: IntOffset,
    onAvatarClick: (ChatMemberEntity, IntOffset) -> Unit,
    onMessageAction: (ChatMessageAction) -> Unit,
    onImageClick: (Int) -> Unit,
    onFileClick: (ChatFileAction) -> Unit,
    onReplyClick: (ChatReply) -> Unit,
    onReactionClick: (ChatReactionInput) -> Unit,
    onDoubleClick: () -> Unit,
    onCommentClick: () -> Unit,
    onSendDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit,
) {
    // Keeps 8.dp between the avatar slot and the content, and packs both to the end for sent
    // messages so they hug the right edge.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp,
            if (flags.isSendMessage) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // True only for the FIRST or SINGLE message of a group, and never for sent messages. Later
        // messages in a group therefore show no avatar or header and read as part of the first
        // one.
        val isVisibleUserInfo by remember(flags.messageGroupPosition, flags.isSendMessage) {
            derivedStateOf {
                (flags.messageGroupPosition == ChatMessageGroupPosition.FIRST ||
                    flags.messageGroupPosition == ChatMessageGroupPosition.SINGLE) && flags.isSendMessage.not()
            }
        }
        // The column keeps the avatar width even when empty, so grouped follow-up messages stay
        // indented under the first message's body. For sent messages the width is 0.dp and the
        // slot disappears.
        Column(modifier = Modifier
            .width(avatarImageSize)
            .align(Alignment.Top)) {
            if (isVisibleUserInfo) {
                ChatUserAvatarView(
                    modifier = Modifier.size(avatarImageSize),
                    chatMember = chatMessage.senderMember ?: ChatMemberProxy().apply {
                        email = chatMessage.sender
                    },
                    onClick = {
                        onAvatarClick(it, avatarOffset)
                    },
                )
            }
        }

        Column(horizontalAlignment = if (flags.isSendMessage) Alignment.End else Alignment.Start) {
            if (isVisibleUserInfo) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 14.dp)
                        .padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (flags.isSendMessage.not()) {
                        val senderMember = chatMessage.senderMember
                        // The displayed name comes from the room member whose email matches the
                        // sender, while the avatar URL still comes from the message's sender. If
                        // the sender is null or no room member matches, the `?:` falls back to a
                        // proxy holding only `chatMessage.sender`.
                        val proxy = senderMember?.let { sender ->
                            chatRoom.chatMembers.firstOrNull { it.email == sender.email }?.let { member ->
                                ChatMemberProxy().apply {
                                    email = member.email
                                    name = member.name
                                    avatarUrl = sender.avatarUrl
                                }
                            }
                        } ?: ChatMemberProxy().apply {
                            email = chatMessage.sender
                        }

                        ChatUserNameView(
                            modifier = Modifier,
                            chatMember = proxy
                        )
                    }

                    // The time stays in the same header row as the name, and like the name it
                    // appears only on the first message of a group.
                    ChatMessageDateTimeText(
                        chatMessage = chatMessage,
                    )
                }
            }
            // Receives every interaction callback except the avatar and comment ones, which are
            // handled by this function's other children.
            ChatMessageContainer(
                modifier = Modifier,
                account = account,
                chatMessage = chatMessage,
                flags = flags,
                chatRoom = chatRoom,
                downloadingFiles = downloadingFiles,
                onDoubleClick = onDoubleClick,
                onMessageAction = onMessageAction,
                onImageClick = onImageClick,
                onFileClick = onFileClick,
                onReplyClick = onReplyClick,
                onSendDirectMessage = onSendDirectMessage,
                onSendMail = onSendMail,
                onShowContact = onShowContact,
                onReactionClick = onReactionClick,
            )

            // The comment count is hidden on the parent message of a thread. The comment list is
            // shown only while the thread is open.
            ChatMessageAccessoriesView(
                chatMessageItem = chatMessage,
                visibleCommentCount = !flags.isParentMessage,
                visibleComments = flags.isOpenThread,
                onReactionClick = onReactionClick,
                onCommentClick = onCommentClick,
                onSendDirectMessage = onSendDirectMessage,
                onSendMail = onSendMail,
                onShowContact = onShowContact,
            )
        }
    }
}

/**
 * Draws nothing when `chatMember` is null, so a missing member leaves the header with only the
 * time.
 */
@Composable
private fun ChatUserNameView(modifier: Modifier, chatMember: ChatMemberEntity?) {
    if (chatMember != null) {
        // If `emailName` returns a blank string, the raw email is shown instead, so the label is
        // never empty while the email is non-blank.
        val nameText = emailName(chatMember.name, chatMember.email).ifBlank { chatMember.email }
        Text(
            text = nameText,
            modifier = modifier,
            style = RendaVanTheme.typography.labelMedium,
            color = RendaVanTheme.colorScheme.primaryText,
        )
    }
}
