/*
 * Renders a floating action bar for a chat message. The default actions for the message's send and
 * thread flags are split between a horizontal bar and, when there are more than four, a More
 * button that opens a vertical popup listing the rest. ChatMessageFloatingActionBar works out that
 * split and owns whether the popup is open. It draws its bar through the generic
 * ChatMessageActionBar, which lays out ChatMessageActionBarItem cells in a bordered row.
 * drawBottomLine separates the popup rows, and any bar click closes the popup before the action
 * reaches the caller.
 */
package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem

import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.noRippleClickable
import so.rework.app.extension.runIf
import so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Both the bar and the popup align to the end for sent messages and to the start otherwise.
 * Example: six actions give three inline plus More, with the other three in the popup. Four
 * actions are shown inline with no More.
 */
@Composable
fun ChatMessageFloatingActionBar(
    modifier: Modifier = Modifier,
    chatMessage: ChatMessageItem,
    flags: ChatMessageFlags,
    chatRoom: ChatRoomEntity,
    onActionClick: (action: ChatMessageAction) -> Unit,
) {
    // Keyed on both flags, so the action list is rebuilt only when one of them changes.
    val items by remember(flags.isSendMessage, flags.isThread) {
        derivedStateOf {
            ChatMessageAction.floatingDefaultActions(
                flags.isSendMessage,
                flags.isThread
            )
        }
    }

    // hasMore, displayItems and morePopupItems share the same key, so the three are recomputed
    // together whenever the action list changes.
    val hasMore by remember(items) {
        derivedStateOf {
            items.size > 4  // 전체 아이템이 4개 초과시에만 more 표시
        }
    }

    val displayItems by remember(items) {
        derivedStateOf {
            // Three plus the More button keeps the bar at four slots. Example: with five actions,
            // three are inline and the popup holds two.
            if (hasMore) items.take(3) else items
        }
    }

    val morePopupItems by remember(items) {
        derivedStateOf {
            // This takes exactly the items left out of displayItems, so no action appears in both
            // the bar and the popup.
            if (hasMore) items.drop(3) else emptyList()
        }
    }

    // This is remembered without a key, so it can stay true after hasMore becomes false. For that
    // reason the popup is drawn only when both are true.
    var showMoreContextMenu by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.widthIn(min = 200.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = if (flags.isSendMessage) Alignment.End else Alignment.Start
    ) {
        // While the popup is open, the bar's bottom padding shrinks to 2dp so the popup sits just
        // under it, with the column's 2dp spacing between them.
        ChatMessageActionBar(
            padding = if (showMoreContextMenu) PaddingValues(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 2.dp,
            ) else PaddingValues(16.dp),
            items = displayItems,
            onClick = {
                showMoreContextMenu = false
                onActionClick(it)
            },
            content = {
                if (hasMore) {
                    // More is passed through the content slot, so it is drawn after the inline
                    // items in the same row. Its click only opens the popup and is never forwarded
                    // to onActionClick.
                    ChatMessageActionBarItem(
                        item = ChatMessageAction.More,
                        onClick = {
                            showMoreContextMenu = true
                        }
                    )
                }
            }
        )

        if (hasMore && showMoreContextMenu) {
            // The outer padding comes before clip, background and border, so it acts as a margin
            // outside the card, while the later 12dp padding spaces the rows inside it.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .clip(RendaVanTheme.shapes.large)
                    .background(Color.White, RendaVanTheme.shapes.large)
                    .border(
                        1.dp,
                        RendaVanTheme.colorScheme.secondaryButtonBorder,
                        RendaVanTheme.shapes.large
                    )
                    .padding(vertical = 12.dp)
                    .align(if (flags.isSendMessage) Alignment.End else Alignment.Start),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                morePopupItems.forEachIndexed { index, item ->
                    val enabled = !(item == ChatMessageAction.ViewReadStatus && chatRoom.chatMembersLastReadMessageIds.count {
                        it.serverId < chatMessage.serverId
                    } == 0)

                    // Keying on onActionClick and item keeps each row's click modifier lambda
                    // stable across recompositions.
                    val onItemClick: Modifier.() -> Modifier = remember(onActionClick, item) {
                        { clickable { onActionClick(item) } }
                    }

                    Row(
                        modifier = Modifier
                            .widthIn(min = 168.dp)
                            .runIf(enabled, onItemClick)
                            .runIf(!enabled) {
                                // A disabled row gets an empty handler instead of onItemClick, so
                                // clicking it forwards no action.
                                noRippleClickable { }
                            }
                            .drawBottomLine(index < morePopupItems.size - 1)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            painter = item.toIcon(),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = item.toTintColor()
                        )

                        Text(
                            text = item.toTitle(),
                            color = item.toTintColor(),
                            style = RendaVanTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}


/**
 * The outer padding is applied first, and then background, clip and border all use the same shape.
 * Items receive enabledIndicator only when a selectedItem exists, so no indicator strip is drawn
 * while nothing is selected.
 */
@Composable
internal fun <T> ChatMessageActionBar(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 8.dp),
    borderWidth: Dp = 1.dp,
    borderColor: Color = RendaVanTheme.colorScheme.secondaryButtonBorder,
    shape: Shape = RendaVanTheme.shapes.large,
    items: List<T>,
    enabledIndicator: Boolean = false,
    selectedItem: T? = null,
    onClick: (T) -> Unit,
    content: @Composable () -> Unit = {}
) where T : ChatMessageActionDisplayable {
    Box(
        modifier = modifier
            .padding(padding)
            .background(Color.White, shape)
            .clip(shape)
            .border(borderWidth, borderColor, shape)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            items.forEach {
                ChatMessageActionBarItem(
                    item = it,
                    enabledIndicator = enabledIndicator && selectedItem != null,
                    selectedItem = selectedItem,
                    onClick = onClick,
                )
            }

            // Extra content such as the More button goes in the same row after the items, sharing
            // the row's 8dp horizontal padding.
            content()
        }
    }
}

@Composable
internal fun <T> ChatMessageActionBarItem(
    modifier: Modifier = Modifier,
    item: T,
    enabledIndicator: Boolean = false,
    selectedItem: T? = null,
    onClick: (T) -> Unit,
) where T: ChatMessageActionDisplayable {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var lastCornerHeight by remember { mutableStateOf(0.dp) }
    val description = item.toDescription()

    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
            spacingBetweenTooltipAndAnchor = -lastCornerHeight
        ),
        tooltip = {
            PlainTooltip {
                Text(text = description)
            }
        },
        state = rememberTooltipState(hovered, false),
    ) {
        Box(
            modifier = modifier
                .width(IntrinsicSize.Min)
                .handMouseClickable { onClick(item) }
                .padding(8.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The icon and the text are each optional, so a cell may show either one or both.
                item.toIcon()?.let {
                    Icon(
                        painter = it,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = item.toTintColor()
                    )
                }

                item.toText()?.let {
                    // The text is kept to one line and at least 20dp wide, so short labels such as
                    // counts still get a centred, consistent cell.
                    Text(
                        text = it,
                        modifier = Modifier.widthIn(min = 20.dp),
                        color = item.toTintColor(),
                        style = RendaVanTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }

                if (enabledIndicator) {
                    // Every item gets the 4dp strip when the indicator is enabled, so cell heights
                    // stay equal. Only the item equal to selectedItem gets the highlight colour;
                    // the rest use Color.Unspecified.
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .height(4.dp)
                            .background(if (selectedItem == item) RendaVanTheme.colorScheme.primaryHighlight else Color.Unspecified, RendaVanTheme.shapes.extraSmall)
                            .clip(RendaVanTheme.shapes.extraSmall)
                    )
                }
            }
        }
    }
}

/**
 * width is a pixel value used both as the stroke width and as the inset from the bottom and right
 * edges. Example: for a 200×40 px row with width 1, the line runs from (0,39) to (199,39). When
 * condition is false, the receiver is returned unchanged through then(Modifier).
 */
@Composable
internal fun Modifier.drawBottomLine(
    condition: Boolean = true,
    width: Float = 1f,
    color: Color = RendaVanTheme.colorScheme.contextMenuDivider
): Modifier {
    return this.then(
        if (condition) {
            Modifier.drawBehind {
                val bottomLineEnd = size.width - width
                val lineY = size.height - width

                drawLine(
                    color = color,
                    start = Offset(0f, lineY),
                    end = Offset(bottomLineEnd, lineY),
                    strokeWidth = width
                )
            }
        } else {
            Modifier
        }
    )
}
