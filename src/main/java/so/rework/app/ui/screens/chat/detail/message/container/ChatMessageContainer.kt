/*
 * Renders one chat message with its status, images and files, plus its popups, and offers small
 * helpers for reactions, time, sizes and lookups. ChatMessageContainer keeps local hover, pointer
 * and popup state. Hovering the message or its floating bar shows the bar, Reaction and
 * ViewReadStatus open local popups, and every other action is passed on to onMessageAction.
 * ChatStatusView draws the side status according to the message status. The helpers at the end
 * write repository lookups into MutableState holders supplied by the caller.
 */
package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_button_chat_resend
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.chat.ChatFile
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import com.ninefolders.hd3.domain.model.virtual.selfReactionInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.skia.Image as SkiaImage
import so.rework.app.data.ServiceLocator
import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.onDoubleClick
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.screens.chat.commonUI.ChatUserAvatarView
import so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags
import so.rework.app.ui.screens.chat.detail.message.ChatMessageGroupPosition
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatFileAction
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageAction
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageFloatingActionBar
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageReactionActionBar
import so.rework.app.ui.screens.chat.detail.message.content.ChatMessageTextView
import so.rework.app.ui.screens.chat.detail.message.unread.ChatMessageReadStatusView
import so.rework.app.ui.theme.RendaVanTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * One message's body: the text bubble with its status beside it (unread count and time, or resend
 * and delete for a failed message), then its images and files. Hovering shows the floating action
 * bar; right-clicking the text shows the context actions. Reaction opens the reaction bar at the
 * pointer, Seen by the read status; the other actions go to [onMessageAction].
 */
@Composable
fun ChatMessageContainer(
    modifier: Modifier = Modifier,
    account: AccountEntity,
    chatMessage: ChatMessageItem,
    flags: ChatMessageFlags,
    chatRoom: ChatRoomEntity,
    downloadingFiles: List<Long>,
    onDoubleClick: () -> Unit,
    onMessageAction: (ChatMessageAction) -> Unit,
    onImageClick: (Int) -> Unit,
    onFileClick: (ChatFileAction) -> Unit,
    onReplyClick: (ChatReply) -> Unit,
    onSendDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit,
    onReactionClick: (ChatReactionInput) -> Unit,
) {
    // Density serves as the pointerInput key and for every dp-to-px conversion of the popup
    // offsets.
    val density = LocalDensity.current
    // Vertical pointer position in dp, written by trackMouseY inside the pointer loop below. It is
    // read as the reaction popup's y offset, so the bar opens at the height where the pointer last
    // was.
    val mouseY = remember { mutableStateOf(0.dp) }
    // Holds the status column's size in dp. Both ChatMessageContainerStatusView calls receive this
    // one shared state.
    val dateTimeViewSize = remember { mutableStateOf(DpSize.Zero) }
    // Only onAction sets these popup flags to true, and each popup's dismiss sets its own flag
    // back to false.
    var showReactionBar by remember { mutableStateOf(false) }
    var showReadStatus by remember { mutableStateOf(false) }
    // The message and the floating bar get separate interaction sources, because the bar lives in
    // its own popup outside the message's hoverable area.
    val messageHover = remember { MutableInteractionSource() }
    val barHover = remember { MutableInteractionSource() }
    val messageHovered by messageHover.collectIsHoveredAsState()
    val barHovered by barHover.collectIsHoveredAsState()
    var showActionBar by remember { mutableStateOf(false) }
    // The bar stays a moment after the pointer leaves, so it can be reached from the message.
    LaunchedEffect(messageHovered, barHovered) {
        // The effect restarts whenever either hover flag changes, which cancels a pending delay.
        // Moving from the message onto the bar within 250 ms sets barHovered, restarts the effect
        // and keeps the bar shown.
        if (messageHovered || barHovered) showActionBar = true else {
            delay(250)
            showActionBar = false
        }
    }
    // Only Normal messages offer actions. Sending, Failed and Delete statuses get an empty context
    // menu and no floating bar.
    val isActive = chatMessage.status == ChatItemFlags.Normal
    // Every action first hides the floating bar. Reaction and ViewReadStatus are handled here by
    // opening local popups, so onMessageAction never receives them.
    val onAction: (ChatMessageAction) -> Unit = { action ->
        showActionBar = false
        when (action) {
            ChatMessageAction.Reaction -> showReactionBar = true
            ChatMessageAction.ViewReadStatus -> showReadStatus = true
            else -> onMessageAction(action)
        }
    }
    // The image subset keeps the order of files. Indices into this subset, not into files, are
    // what onImageClick receives.
    val images = chatMessage.files.filter { it.isImage }
    val contextMenuItems = if (isActive) {
        // The third argument is true only when the message has exactly one file and that file is
        // an image. In a thread the Comments entry is dropped, and each remaining action becomes a
        // text entry routed through onAction.
        ChatMessageAction.contextMenuActions(flags.isSendMessage, chatMessage.content.isNotBlank(), images.size == 1 && chatMessage.files.size == 1)
            .filter { !flags.isThread || it != ChatMessageAction.Comments }
            .map { action -> OxContextMenuElement.ContextTextEntry(text = action.toTitle(), onClick = { onAction(action) }) }
    } else {
        emptyList()
    }

    // The box is the message's hover area. The pointer loop is keyed on density, so it restarts
    // with the current density that trackMouseY is given.
    Box(
        modifier = modifier
            .hoverable(messageHover)
            .pointerInput(density) { awaitPointerEventScope { trackMouseY(density, mouseY) } }
    ) {
        // Sent messages align to the end and received ones to the start, for the bubble row and
        // for the images and files under it.
        Column(horizontalAlignment = if (flags.isSendMessage) Alignment.End else Alignment.Start) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // ChatMessageContainerRowContent returns a composable that is invoked at once, and
                // it hands the context menu entries to content as menus. The status view goes
                // before the text for sent messages and after it for received ones, so it always
                // sits on the side facing the middle.
                ChatMessageContainerRowContent(
                    content = { menus ->
                        if (flags.isSendMessage) {
                            ChatMessageContainerStatusView(chatMessage, flags, chatRoom, density, onMessageAction, dateTimeViewSize).invoke()
                        }
                        ChatMessageTextView(
                            modifier = Modifier.onDoubleClick(onDoubleClick),
                            account = account,
                            chatMessage = chatMessage,
                            isSendMessage = flags.isSendMessage,
                            isDeletedMessage = chatMessage.isDeleted,
                            isEditing = flags.isEditing,
                            isThread = flags.isThread,
                            isOpenThread = flags.isOpenThread,
                            isHighlighted = flags.isHighlighted,
                            messageGroupPosition = flags.messageGroupPosition,
                            contextMenus = menus,
                            onDoubleClick = onDoubleClick,
                            onReplyClick = onReplyClick,
                            onDirectMessage = onSendDirectMessage,
                            onSendMail = onSendMail,
                            onShowContact = onShowContact,
                        )
                        if (!flags.isSendMessage) {
                            ChatMessageContainerStatusView(chatMessage, flags, chatRoom, density, onMessageAction, dateTimeViewSize).invoke()
                        }
                    },
                    rowScope = this,
                    contextMenuItems = contextMenuItems,
                ).invoke()
            }
            if (images.isNotEmpty()) {
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Clicking the third image reports index 2, even when non-image files come
                    // before it in files.
                    images.forEachIndexed { index, file -> ChatImageView(file) { onImageClick(index) } }
                }
            }
            // Non-image files follow the images. Each one shows a spinner while its id is in
            // downloadingFiles.
            chatMessage.files.filterNot { it.isImage }.forEach { file ->
                ChatFileView(file, file.id in downloadingFiles, onFileClick)
            }
        }

        // The floating bar needs the hover state, an active message and the flag that allows it.
        // It is aligned to the bubble's side and lifted by 56 dp, which is -112 px at density 2.
        if (showActionBar && isActive && flags.useMessageFloatingActionMenu) {
            Popup(
                alignment = if (flags.isSendMessage) Alignment.TopEnd else Alignment.TopStart,
                offset = IntOffset(0, with(density) { (-56).dp.roundToPx() }),
            ) {
                // Attaching barHover here is what keeps the bar open while the pointer rests on
                // it, through the hover effect above.
                ChatMessageFloatingActionBar(
                    modifier = Modifier.hoverable(barHover),
                    chatMessage = chatMessage,
                    flags = flags,
                    chatRoom = chatRoom,
                    onActionClick = onAction,
                )
            }
        }
        // The reaction bar opens at x 0 and at mouseY within the box. Being focusable lets its
        // custom emoji field receive typing and Enter. The reader's current reaction is passed as
        // the selected input.
        if (showReactionBar) {
            Popup(
                offset = IntOffset(0, with(density) { mouseY.value.roundToPx() }),
                onDismissRequest = { showReactionBar = false },
                properties = PopupProperties(focusable = true),
            ) {
                ChatMessageReactionActionBar(
                    modifier = Modifier
                        .clip(RendaVanTheme.shapes.large)
                        .border(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder, RendaVanTheme.shapes.large),
                    selectedInput = chatMessage.selfReactionInput(),
                    onReactionClick = onReactionClick,
                    onDismissRequest = { showReactionBar = false },
                )
            }
        }
        // The read status popup has no offset, so it sits at the box's top start, and only its
        // dismissal sets the flag back.
        if (showReadStatus) {
            Popup(onDismissRequest = { showReadStatus = false }, properties = PopupProperties(focusable = true)) {
                ChatMessageReadStatusView(chatMessage = chatMessage, chatRoom = chatRoom, onClick = {})
            }
        }
    }
}

/** The time a message was written, in the reader's short time format. */
@Composable
fun ChatMessageDateTimeText(chatMessage: ChatMessageItem) {
    // createTime is read as epoch milliseconds and shown in the system time zone in the locale's
    // short time style. Two messages a few seconds apart can therefore show the same time.
    Text(
        text = Instant.ofEpochMilli(chatMessage.createTime).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)),
        style = RendaVanTheme.typography.labelSmall,
        color = RendaVanTheme.colorScheme.secondaryText,
    )
}

/**
 * Beside the bubble: resend and delete for a failed message, a spinner while it is sent; else the
 * number of members who have not read it and, on the last of a group, the time.
 */
@Composable
fun ChatStatusView(
    chatMessage: ChatMessageItem,
    flags: ChatMessageFlags,
    onSizeChanged: (IntSize) -> Unit,
    onResend: () -> Unit,
    onDelete: () -> Unit,
    chatRoom: ChatRoomEntity,
) {
    // onSizeChanged reports the column's size in pixels whenever a layout changes it. A caller can
    // convert that size with toDpSize.
    Column(
        modifier = Modifier.onSizeChanged(onSizeChanged),
        horizontalAlignment = if (flags.isSendMessage) Alignment.End else Alignment.Start,
    ) {
        // Exactly one branch draws, chosen by status. Delete draws nothing, which leaves the
        // column empty.
        when (chatMessage.status) {
            // A failed message offers resend and delete icons, described by the titles of the
            // matching actions, so the wording matches the action names.
            ChatItemFlags.Failed -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    painter = painterResource(Res.drawable.ic_button_chat_resend),
                    contentDescription = ChatMessageAction.Resend.toTitle(),
                    modifier = Modifier.size(20.dp).handMouseClickable(onClick = onResend),
                    tint = RendaVanTheme.colorScheme.primaryHighlight,
                )
                Icon(
                    painter = painterResource(Res.drawable.toolbar_delete),
                    contentDescription = ChatMessageAction.Delete.toTitle(),
                    modifier = Modifier.size(20.dp).handMouseClickable(onClick = onDelete),
                    tint = Color.Red,
                )
            }
            ChatItemFlags.Sending -> CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
            ChatItemFlags.Delete -> Unit
            ChatItemFlags.Normal -> {
                // Counts the members whose last read message has a lower server id. Last read ids
                // 10, 12 and 15 against a message with id 12 give 1, since only 10 is below 12.
                // The count is not shown when it is zero.
                val unread = chatRoom.chatMembersLastReadMessageIds.count { it.serverId < chatMessage.serverId }
                if (unread > 0) {
                    Text(unread.toString(), style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.primaryHighlight)
                }
                // The time appears only where a group ends, on LAST or SINGLE, so a whole run
                // carries a single time stamp.
                if (flags.messageGroupPosition == ChatMessageGroupPosition.LAST || flags.messageGroupPosition == ChatMessageGroupPosition.SINGLE) {
                    ChatMessageDateTimeText(chatMessage)
                }
            }
        }
    }
}

@Composable
private fun ChatImageView(file: ChatFile, onClick: () -> Unit) {
    // Decoding runs on the IO dispatcher and restarts when file.id changes. Until it finishes, and
    // whenever reading or decoding throws, the value stays null.
    val bitmap by produceState<ImageBitmap?>(null, file.id) {
        value = withContext(Dispatchers.IO) {
            runCatching { SkiaImage.makeFromEncoded(ServiceLocator.chatRepository.readFile(file)).toComposeImageBitmap() }.getOrNull()
        }
    }
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = file.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(160.dp).clip(RendaVanTheme.shapes.large).clickable(onClick = onClick),
        )
    } else {
        // A pending or undecodable image leaves a clickable placeholder of the same 160 dp size,
        // so the layout does not jump when the bitmap arrives.
        Box(Modifier.size(160.dp).background(RendaVanTheme.colorScheme.datePickerSelectedContainer, RendaVanTheme.shapes.large).clickable(onClick = onClick))
    }
}

@Composable
private fun ChatFileView(file: ChatFile, downloading: Boolean, onFileClick: (ChatFileAction) -> Unit) {
    // A click on the row sends an Open action for the file. The download icon below sends a Save
    // action for it.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .widthIn(max = 320.dp)
            .border(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder, RendaVanTheme.shapes.large)
            .clip(RendaVanTheme.shapes.large)
            .clickable { onFileClick(ChatFileAction.Open(file)) }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("chatFile"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Description, contentDescription = null, tint = RendaVanTheme.colorScheme.secondaryText)
        // A weight with fill set to false lets the name column shrink into the space that is left,
        // so long names ellipsize, without stretching short ones.
        Column(Modifier.weight(1f, false)) {
            Text(file.name, style = RendaVanTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(formatSize(file.size), style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.secondaryText)
        }
        // While the file is downloading, the spinner replaces the download icon, so this row
        // offers no second Save. The row click still sends Open.
        if (downloading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(
                Icons.Outlined.Download,
                contentDescription = null,
                modifier = Modifier.sizeIn(minWidth = 20.dp).handMouseClickable { onFileClick(ChatFileAction.Save(file)) },
                tint = RendaVanTheme.colorScheme.secondaryText,
            )
        }
    }
}

/**
 * Uses binary units with one decimal in the default locale. 1023 gives "1023 B", 1536 gives "1.5
 * KB", and 3145728 (three times 1 shl 20) gives "3.0 MB".
 */
private fun formatSize(size: Long): String = when {
    size >= 1 shl 20 -> "%.1f MB".format(size / (1024.0 * 1024))
    size >= 1024 -> "%.1f KB".format(size / 1024.0)
    else -> "$size B"
}

/** One member's reaction in the who-reacted list; the reader's own can be taken back by a click. */
@Composable
fun ChatMessageReactionStatusItem(
    account: AccountEntity?,
    chatMember: ChatMemberEntity,
    reaction: ChatReaction,
    onReactionClick: (ChatReactionInput) -> Unit,
    onTap: () -> Unit,
) {
    // A null account never matches, so then no reaction in the list is clickable. Otherwise the
    // addresses are compared ignoring case.
    val isMe = chatMember.email.equals(account?.emailAddress, ignoreCase = true)
    Row(
        modifier = Modifier.clickable(onClick = onTap).padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar clicks are switched off here, and the row handles taps through onTap.
        ChatUserAvatarView(modifier = Modifier.size(24.dp), chatMember = chatMember, clickEnabled = false) {}
        Text(
            text = emailName(chatMember.name, chatMember.email),
            modifier = Modifier.weight(1f),
            style = RendaVanTheme.typography.labelMedium,
            color = RendaVanTheme.colorScheme.primaryText,
        )
        // Only the reader's own reaction is clickable, and the click passes its input to
        // onReactionClick. A null string value is shown as empty text.
        Text(
            text = reaction.input.toStringValue().orEmpty(),
            modifier = if (isMe) Modifier.handMouseClickable { onReactionClick(reaction.input) } else Modifier,
            style = RendaVanTheme.typography.titleMedium,
        )
    }
}

/** Writes the names of the members who reacted, for the tooltip of a reaction chip. */
internal fun reactionUserNames(reactions: List<ChatReaction>, out: MutableState<String>) {
    // Member lookups need the current account id, and without one every name comes from emailName
    // with a null name. Reactions are joined in their given order with duplicates kept, so a
    // member listed twice is named twice.
    val accountId = ServiceLocator.chatAppManager.currentAccount.value?.id
    out.value = reactions.joinToString(", ") { r ->
        val member = accountId?.let { ServiceLocator.chatMemberRepository.findMember(it, r.email) }
        emailName(member?.name, r.email)
    }
}

@Composable
internal fun reactionTooltipText(names: String) {
    Text(text = names, style = RendaVanTheme.typography.labelSmall)
}

/**
 * Emits two Texts straight into the caller's layout with no container of its own. The caller's Row
 * or Column decides how the emoji and the count sit.
 */
@Composable
internal fun reactionCount(emoji: String, count: String) {
    Text(text = emoji, style = RendaVanTheme.typography.labelMedium)
    Text(text = count, style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.secondaryText)
}

/** Writes the account the chat pane shows. */
internal fun loadAccount(out: MutableState<AccountEntity?>) {
    // Copies the current value once. A later account change reaches out only if this is called
    // again.
    out.value = ServiceLocator.chatAppManager.currentAccount.value
}

/** Writes the members who reacted, once each. */
internal fun loadChatMembers(reactions: List<ChatReaction>, accountId: Long, out: MutableState<List<ChatMemberEntity>>) {
    // Emails are deduplicated in first-seen order before lookup, and members that are not found
    // are dropped. Reactions from a, b and a, with b unknown, yield only a's member.
    out.value = reactions.map { it.email }.distinct().mapNotNull { ServiceLocator.chatMemberRepository.findMember(accountId, it) }
}

/**
 * Converts a pixel size to dp with the given density. For example, 200 × 100 px at density 2
 * become 100 × 50 dp.
 */
internal fun IntSize.toDpSize(density: Density): DpSize = with(density) { DpSize(width.toDp(), height.toDp()) }
