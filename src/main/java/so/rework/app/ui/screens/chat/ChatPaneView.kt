/*
 * Lays out the chat pane from the component's flows. On the left is the room list. In the middle
 * is the open room: its title, the last error, either the messages or the search results, and the
 * input. On the right, while a thread is open, is a fixed-width thread column with its own list
 * and input. ChatMessageList feeds a reverse-layout LazyColumn and works out each message's flags
 * from its neighbours and the component's marks. It scrolls to the bottom for new messages and to
 * a message picked from the search results. highlightedId, held in ChatPaneView, carries that pick
 * from the results to the room list. ChatSearchBar edits the same search state from the title row.
 */
package so.rework.app.ui.screens.chat

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import so.rework.app.ui.components.edittext.OxSearchTextField
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_new_messages
import app.rendavan.desktop.desktop.generated.resources.chat_no_rooms
import app.rendavan.desktop.desktop.generated.resources.chat_select_room
import app.rendavan.desktop.desktop.generated.resources.chat_thread_title
import app.rendavan.desktop.desktop.generated.resources.search_chat
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.screens.chat.commonUI.ChatUserDetailPopup
import so.rework.app.ui.screens.chat.detail.ChatDetailUiState
import so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags
import so.rework.app.ui.screens.chat.detail.message.ChatMessageView
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatFileAction
import so.rework.app.ui.screens.chat.input.ChatMessageInput
import so.rework.app.ui.screens.chat.util.ChatMessageTextColors
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import so.rework.app.ui.screens.chat.util.isSameDay
import so.rework.app.ui.theme.RendaVanTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The chat pane: the rooms on the left; the open room's messages and input; the open thread on the
 * right. While a search is active the room shows the matching messages, their words marked; a
 * click on one ends the search and shows it in place.
 */
@Composable
fun ChatPaneView(component: ChatPaneComponent) {
    val account by component.account.collectAsState()
    val rooms by component.rooms.collectAsState()
    val room by component.selectedRoom.collectAsState()
    val thread by component.thread.collectAsState()
    val error by component.error.collectAsState()
    // This is the message picked from the search results. It stays highlighted in the room list
    // until another pick, and the thread list is never given it.
    var highlightedId by remember { mutableStateOf<String?>(null) }

    Row(Modifier.fillMaxSize().background(Color.White)) {
        // The room list shows even when no account or room is present, so a room can always be
        // picked.
        ChatRoomList(rooms, room, onClick = component::selectRoom)
        VerticalDivider()
        // The values are copied to locals so the null check smart-casts them; delegated properties
        // cannot be smart-cast.
        val currentAccount = account
        val currentRoom = room
        if (currentAccount == null || currentRoom == null) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Text(stringResource(Res.string.chat_select_room), color = RendaVanTheme.colorScheme.secondaryText)
            }
        } else {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Text(
                    text = currentRoom.name,
                    modifier = Modifier.padding(16.dp),
                    style = RendaVanTheme.typography.titleLarge,
                    color = RendaVanTheme.colorScheme.primaryText,
                )
                HorizontalDivider()
                // The error line stays above the messages until the component clears it, as it
                // does at the start of the next send.
                error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = RendaVanTheme.colorScheme.danger) }
                val search by component.searchState.collectAsState()
                val messages by component.messages.collectAsState()
                val query = (search as? SearchState.ChatSearchState)?.query.orEmpty()
                // An active search replaces the message list with the results. Clicking a result
                // stores it for highlighting and clears the query. That turns the search off, so
                // the message list returns and scrolls to the picked message.
                if (search?.activate == true) {
                    ChatSearchResults(Modifier.weight(1f), currentAccount, messages, query) {
                        highlightedId = it.messageId
                        component.onSearchQueryChange("")
                    }
                } else {
                    ChatMessageList(Modifier.weight(1f), component, currentAccount, currentRoom, messages, null, highlightedId)
                }
                // This input sends to the room; the thread column has its own input with inThread
                // true.
                ChatMessageInput(component, currentRoom, inThread = false)
            }
            // The thread column appears only while thread is non-null, that is, while its parent
            // message is among the room's messages.
            thread?.let { parent ->
                VerticalDivider()
                val replies by component.threadMessages.collectAsState()
                Column(Modifier.width(380.dp).fillMaxHeight().testTag("chatThread")) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(Res.string.chat_thread_title), Modifier.weight(1f), style = RendaVanTheme.typography.titleMedium)
                        OxIconButton(onClick = { component.openThread(null) }) { Icon(Icons.Default.Close, contentDescription = "close") }
                    }
                    HorizontalDivider()
                    // The thread list shows the parent first, then the replies, and passing the
                    // parent as threadParent switches the list into thread mode.
                    ChatMessageList(Modifier.weight(1f), component, currentAccount, currentRoom, listOf(parent) + replies, parent, null)
                    ChatMessageInput(component, currentRoom, inThread = true)
                }
            }
        }
    }
}

@Composable
private fun ChatRoomList(rooms: List<ChatRoomEntity>, selected: ChatRoomEntity?, onClick: (ChatRoomEntity) -> Unit) {
    // With no rooms, a placeholder of the same 280dp width keeps the middle pane in place.
    if (rooms.isEmpty()) {
        Box(Modifier.width(280.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
            Text(stringResource(Res.string.chat_no_rooms), color = RendaVanTheme.colorScheme.secondaryText)
        }
        return
    }
    LazyColumn(Modifier.width(280.dp).fillMaxHeight().testTag("chatRooms")) {
        // Rows are keyed by room id, so they keep their state when rooms reorder.
        itemsIndexed(rooms, key = { _, r -> r.id }) { _, r ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (r.id == selected?.id) RendaVanTheme.colorScheme.datePickerSelectedContainer else Color.Transparent)
                    .clickable { onClick(r) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("chatRoom"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(r.name, style = RendaVanTheme.typography.titleSmall, color = RendaVanTheme.colorScheme.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        ChatTextFormatter.toPlainText(r.lastMessage),
                        style = RendaVanTheme.typography.labelSmall,
                        color = RendaVanTheme.colorScheme.secondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A time of 0 or less shows no time.
                    if (r.lastMessageTime > 0) Text(shortTime(r.lastMessageTime), style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.secondaryText)
                    if (r.unreadCount > 0) {
                        // Counts above 99 show as "99+", and a count of 0 shows no badge.
                        Text(
                            text = if (r.unreadCount > 99) "99+" else r.unreadCount.toString(),
                            modifier = Modifier.background(RendaVanTheme.colorScheme.primaryHighlight, RoundedCornerShape(8.dp)).padding(horizontal = 6.dp),
                            style = RendaVanTheme.typography.labelSmall,
                            color = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Times from today show as a short local time, and other times as a short local date, using the
 * system zone and the default locale. isSameDay compares the time with the current time.
 */
private fun shortTime(time: Long): String {
    val t = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
    val style = if (isSameDay(time, System.currentTimeMillis())) DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT) else DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
    return t.format(style)
}

/**
 * The messages, newest at the bottom. The list runs newest first (a reversed layout), so for each
 * message "prev" is the newer neighbour and "next" the older one, as ChatMessageFlags expects.
 */
@Composable
private fun ChatMessageList(
    modifier: Modifier,
    component: ChatPaneComponent,
    account: AccountEntity,
    room: ChatRoomEntity,
    messages: List<ChatMessageItem>,
    threadParent: ChatMessageItem?,
    highlightedId: String?,
) {
    val ui: ChatDetailUiState? by component.detailUiState.collectAsState()
    val editing by component.editing.collectAsState()
    val openThread by component.thread.collectAsState()
    val downloading by component.downloadingFiles.collectAsState()
    val listState = rememberLazyListState()
    var memberPopup by remember { mutableStateOf<Pair<ChatMemberEntity, IntOffset>?>(null) }
    // asReversed gives a reversed view, kept while messages is the same list, so index 0 is the
    // newest message and sits at the bottom.
    val newestFirst = remember(messages) { messages.asReversed() }
    val isThread = threadParent != null

    // A new message of the reader's, or one come in, brings the list to the bottom.
    LaunchedEffect(newestFirst.firstOrNull()?.messageId) {
        // The effect is keyed on the newest message's id, so it runs when the list first shows and
        // whenever a different message becomes the newest. Edits to existing messages do not
        // trigger it.
        val newest = newestFirst.firstOrNull() ?: return@LaunchedEffect
        // The list scrolls only when init flagged an unread arrival or the newest message is the
        // reader's own. The flag is then reset, so a later message from someone else scrolls only
        // if it is flagged again.
        if (ui?.hasNewMessage == true || newest.sender.equals(account.emailAddress, true)) listState.scrollToItem(0)
        ui?.hasNewMessage = false
    }
    LaunchedEffect(highlightedId) {
        // The index is taken in the reversed list. A null or missing id gives -1, and the list
        // does not scroll.
        val index = newestFirst.indexOfFirst { it.messageId == highlightedId }
        if (index >= 0) listState.scrollToItem(index)
    }

    Box(modifier.fillMaxWidth()) {
        LazyColumn(Modifier.fillMaxSize().testTag("chatMessages"), state = listState, reverseLayout = true) {
            // For each index, index - 1 is the newer message and index + 1 the older one, and
            // getOrNull gives null at either end. Rows are keyed by message id so they keep their
            // state as messages arrive.
            itemsIndexed(newestFirst, key = { _, m -> m.messageId }) { index, message ->
                val flags = ChatMessageFlags.create(
                    message = message,
                    prevMessage = newestFirst.getOrNull(index - 1),
                    nextMessage = newestFirst.getOrNull(index + 1),
                    isSendMessage = message.sender.equals(account.emailAddress, ignoreCase = true),
                    isParentMessage = message.messageId == threadParent?.messageId,
                    isLastSentMessage = message.messageId == ui?.lastSentMessageId,
                    isLastReadAllMessage = message.messageId == ui?.lastReadAllMessageId,
                    isThread = isThread,
                    isEditing = message.messageId == editing?.messageId,
                    isOpenThread = !isThread && message.messageId == openThread?.messageId,
                    isHighlighted = message.messageId == highlightedId,
                    isExtraSlot = false,
                    useMessageFloatingActionMenu = !message.isDeleted,
                )
                Column {
                    // In a reverse layout, the Column's first child still draws above the message,
                    // so the date divider appears above the first message of each day.
                    if (flags.isFirstMessageByDay) DayDivider(message.createTime)
                    ChatMessageView(
                        account = account,
                        chatMessage = message,
                        flags = flags,
                        chatRoom = room,
                        downloadingFiles = downloading,
                        onAvatarClick = { member, offset -> memberPopup = member to offset },
                        onMessageAction = { component.onMessageAction(message, it) },
                        onImageClick = { i -> message.files.filter { it.isImage }.getOrNull(i)?.let { component.onFileAction(ChatFileAction.Open(it)) } },
                        onFileClick = component::onFileAction,
                        onReplyClick = { reply ->
                            val target = newestFirst.indexOfFirst { it.messageId == reply.messageId }
                            if (target >= 0) listState.requestScrollToItem(target)
                        },
                        onReactionClick = { component.onReactionClick(message, it) },
                        onDoubleClick = { if (!isThread) component.openThread(message) },
                        onCommentClick = { component.openThread(message) },
                        onSendDirectMessage = component::sendDirectMessage,
                        onSendMail = component::sendMail,
                        onShowContact = component::showContact,
                    )
                    // The "new messages" divider goes just below the last message read before
                    // opening the room. It shows only in the room list, and not when that message
                    // is the newest (index 0).
                    if (!isThread && index > 0 && message.messageId == ui?.lastReadMessageId) {
                        Divider(stringResource(Res.string.chat_new_messages), RendaVanTheme.colorScheme.primaryHighlight)
                    }
                }
            }
        }
        // One member card per list, placed at the offset reported by the avatar click and cleared
        // on dismiss.
        memberPopup?.let { (member, offset) ->
            ChatUserDetailPopup(
                currentAccount = account,
                offset = offset,
                member = member,
                onClick = {},
                onDirectMessage = { component.sendDirectMessage(member) },
                onSendMail = { component.sendMail(member) },
                onContact = { component.showContact(member) },
                onDismissRequest = { memberPopup = null },
            )
        }
    }
}

@Composable
private fun DayDivider(time: Long) {
    // Shows the message's date in full localized form, in the system zone.
    Divider(
        Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
        RendaVanTheme.colorScheme.secondaryText,
    )
}

@Composable
private fun Divider(text: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Faded lines on both sides, each with weight 1, keep the label centred.
        HorizontalDivider(Modifier.weight(1f), color = color.copy(alpha = 0.3f))
        Text(text, Modifier.padding(horizontal = 8.dp), style = RendaVanTheme.typography.labelSmall, color = color)
        HorizontalDivider(Modifier.weight(1f), color = color.copy(alpha = 0.3f))
    }
}

/** The messages that hold the searched words, the words marked. */
@Composable
private fun ChatSearchResults(modifier: Modifier, account: AccountEntity, messages: List<ChatMessageItem>, query: String, onClick: (ChatMessageItem) -> Unit) {
    val colors = ChatMessageTextColors.default()
    LazyColumn(modifier.fillMaxWidth().testTag("chatSearchResults")) {
        // The results are reversed so the newest match is on top, since this list does not use a
        // reverse layout.
        itemsIndexed(messages.asReversed(), key = { _, m -> m.messageId }) { _, m ->
            Column(Modifier.fillMaxWidth().clickable { onClick(m) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    emailName(m.senderMember?.name, m.sender) + " · " + shortTime(m.createTime),
                    style = RendaVanTheme.typography.labelMedium,
                    color = RendaVanTheme.colorScheme.secondaryText,
                )
                // The query is passed as searchKeyword, so the words appear marked in the message
                // text; long messages stop after three lines.
                Text(
                    ChatTextFormatter.buildAnnotatedString(account.emailAddress, m.content, m.mentions, colors, searchKeyword = query),
                    style = RendaVanTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            HorizontalDivider()
        }
    }
}

/** The chat pane's search field in the title row; it looks for messages in the open room. */
@Composable
fun ChatSearchBar(modifier: Modifier, component: ChatPaneComponent) {
    // This field reads the same search state as the pane, so typing here switches ChatPaneView
    // between the results and the messages.
    val state by component.searchState.collectAsState()
    val query = (state as? SearchState.ChatSearchState)?.query.orEmpty()
    // Each keystroke goes to onSearchQueryChange, and clearing the field turns the search off.
    OxSearchTextField(query, component::onSearchQueryChange, stringResource(Res.string.search_chat), modifier.testTag("chatSearch"))
}
