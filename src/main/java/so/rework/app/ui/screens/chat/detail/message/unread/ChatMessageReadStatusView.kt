package so.rework.app.ui.screens.chat.detail.message.unread

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_read_status_title
import app.rendavan.desktop.desktop.generated.resources.filter_unread
import app.rendavan.desktop.desktop.generated.resources.read

import com.ninefolders.hd3.data.model.ChatMemberProxy
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.screens.chat.commonUI.ChatUserAvatarView
import so.rework.app.ui.screens.chat.detail.message.actionBar.drawBottomLine
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun ChatMessageReadStatusView(
    modifier: Modifier = Modifier,
    chatMessage: ChatMessageItem,
    chatRoom: ChatRoomEntity,
    onClick: (ChatMemberOfRoom) -> Unit
) {
    val membersLastReadMessageIds by remember(
        chatRoom.chatMembersLastReadMessageIds,
        chatMessage.serverId
    ) {
        derivedStateOf {
            // The Boolean key sorts false before true, so members who have not read this message
            // come first. The sort is stable, so each group keeps the room's order.
            chatRoom.chatMembersLastReadMessageIds.sortedBy { it.serverId >= chatMessage.serverId }
        }
    }
    // Keyed like the sorted list, so the count follows the list that is shown.
    val unReadCount by remember(chatRoom.chatMembersLastReadMessageIds, chatMessage.serverId) {
        derivedStateOf {
            membersLastReadMessageIds.count {
                it.serverId < chatMessage.serverId
            }
        }
    }
    // The outer padding leaves a margin outside the border. The bottom padding sits inside it, and
    // the 280dp height cap makes the member list scroll instead of growing the popup.
    Column(
        modifier = modifier
            .padding(16.dp)
            .clip(RendaVanTheme.shapes.large)
            .background(Color.White, shape = RendaVanTheme.shapes.large)
            .border(
                shape = RendaVanTheme.shapes.large,
                width = 1.dp,
                color = RendaVanTheme.colorScheme.secondaryButtonBorder
            )
            .padding(bottom = 8.dp)
            .heightIn(max = 280.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 250.dp)
                .drawBottomLine(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The total counts every last-read entry, including ones whose member is not found in
            // the room and is left out of the list below.
            val title = stringResource(
                Res.string.chat_read_status_title,
                unReadCount,
                membersLastReadMessageIds.size
            )
            // Only the first occurrence of the number in the title is highlighted. With a count of
            // 3, the span covers one character starting where "3" first appears. If the number is
            // not found, the span starts at index 0.
            val unReadCountStr = unReadCount.toString()

            // Highlight the unread count inside the title
            val startIndex = title.indexOf(unReadCountStr).takeIf { it >= 0 } ?: 0
            val titleText = buildAnnotatedString {
                append(title)
                addStyle(
                    style = SpanStyle(
                        color = RendaVanTheme.colorScheme.primaryHighlight
                    ),
                    start = startIndex,
                    end = startIndex + unReadCountStr.length
                )
            }

            Text(
                text = titleText,
                modifier = Modifier.weight(1f).padding(
                    vertical = 16.dp,
                    horizontal = 16.dp
                ),
                color = RendaVanTheme.colorScheme.secondaryText,
                style = RendaVanTheme.typography.labelMedium
            )
        }

        OxScrollableLazyColumn(
            modifier = Modifier,
        ) {
            // Entries with no matching room member by email are skipped silently.
            membersLastReadMessageIds.forEach { chatMembersLastReadMessageId ->
                val member = chatRoom.chatMembers.find { it.email == chatMembersLastReadMessageId.email }
                    ?: return@forEach

                // Strictly less than, so a member whose last-read id equals this message's id
                // counts as read.
                val isUnRead = chatMembersLastReadMessageId.serverId < chatMessage.serverId

                // Lazy list keys must be unique, so two entries with the same email would fail at
                // composition.
                item(key = member.email) {
                    Row(
                        modifier = Modifier
                            .widthIn(max = 250.dp)
                            .clickable (
                                enabled = true
                            ) {
                                onClick(member)
                            }
                            .padding(
                                vertical = 8.dp,
                                horizontal = 16.dp
                            ),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {

                        // The avatar view takes a ChatMemberProxy, so one is built here carrying
                        // only the name and email.
                        val tempProxy = ChatMemberProxy().apply {
                            name = member.name
                            email = member.email
                        }
                        ChatUserAvatarView(
                            modifier = Modifier
                                .size(24.dp),
                            chatMember = tempProxy,
                        ) {

                        }

                        Text(
                            text = member.name,
                            modifier = Modifier.weight(1f),
                            color = RendaVanTheme.colorScheme.secondaryText,
                            style = RendaVanTheme.typography.labelMedium
                        )

                        val str = if (isUnRead) {
                            stringResource(Res.string.filter_unread)
                        } else {
                            stringResource(Res.string.read)
                        }

                        val color = if (isUnRead) {
                            RendaVanTheme.colorScheme.primaryHighlight
                        } else {
                            RendaVanTheme.colorScheme.secondaryText
                        }

                        Text(
                            text = str,
                            color = color,
                            style = RendaVanTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}
