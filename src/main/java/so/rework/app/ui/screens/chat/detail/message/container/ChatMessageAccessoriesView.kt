/*
 * Draws the reaction and comment chips under a chat message, plus a popup that shows who reacted.
 * ChatMessageAccessoriesView drops deleted reactions and groups the rest by type, one chip per
 * type through ReactionView. It then adds a comment chip, and a tap anywhere on the column opens
 * ChatReactionStatusPopup at the column's last measured position. The popup loads the account
 * first, then that account's chat members, both on the IO dispatcher. It builds filter buttons
 * from reactions grouped by display text and lists only reactions whose email matches a loaded
 * member. Reaction, message, mail and contact actions all go back to the caller through callbacks.
 */
package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.all
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_angry
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_heart
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_laugh
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_like
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_ok
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_sad
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_surprised
import app.rendavan.desktop.desktop.generated.resources.chat_reactions
import app.rendavan.desktop.desktop.generated.resources.chat_thread
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import com.ninefolders.hd3.domain.model.virtual.selfReactionInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.runIf
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.contextmenu.OxShowPopup
import so.rework.app.ui.screens.chat.commonUI.ChatUserDetailPopup
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageReactionActionBar
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun ChatMessageAccessoriesView(
    modifier: Modifier = Modifier,
    chatMessageItem: ChatMessageItem,
    visibleCommentCount : Boolean = true,
    visibleComments: Boolean,
    onReactionClick: (ChatReactionInput) -> Unit,
    onCommentClick : () -> Unit,
    onSendDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit,
) {
    // Keyed on the reactions list, so the filter runs again only when the message gets a different
    // list instance; reactions flagged ChatItemFlags.Delete never produce a chip.
    val reactions by remember(chatMessageItem.reactions) {
        derivedStateOf {
            chatMessageItem.reactions.orEmpty().filter {
                it.status != ChatItemFlags.Delete
            }
        }
    }

    // Reports 0 when the count is turned off or there are no comments. For example,
    // visibleCommentCount = false with 5 comments gives 0, which hides the comment chip.
    val commentCount by remember(chatMessageItem, visibleCommentCount) {
        derivedStateOf {
            if (visibleCommentCount && chatMessageItem.comments > 0) {
                chatMessageItem.comments
            } else {
                0
            }
        }
    }

    // With no live reactions and a count of 0, nothing is composed, including the popup state;
    // that state is dropped and starts fresh when the block returns.
    if (reactions.isNotEmpty() || commentCount != 0) {
        var showReactionStatusPopup by remember { mutableStateOf(false) }
        // Kept as a plain MutableState rather than a delegate so trackStatusPopupPosition can
        // write into it as a receiver.
        val statusPopupPosition = remember { mutableStateOf(Offset.Zero) }

        // onGloballyPositioned comes before padding, so the measured height includes the 4dp top
        // padding that the popup offset is added below.
        Column(
            modifier = modifier
                .onGloballyPositioned { statusPopupPosition.trackStatusPopupPosition(it) }
                .padding(top = 4.dp)
                .pointerInput(Unit) {
                    // Every tap opens the popup, not only the first one.
                    awaitEachGesture {
                                // requireUnconsumed = false lets the popup open even when a child
                                // chip has already consumed the down event.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                // Consuming the down marks the tap as handled for any pointer
                                // handlers outside this column.
                                down.consume()
                                showReactionStatusPopup = true
                            }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {

                // groupBy keeps first-seen order, so chips follow the order in which each type
                // first appears; [Like, Heart, Like] gives a Like chip with 2 and then a Heart
                // chip with 1.
                val groupedReactions = reactions.groupBy { it.type }

                // The lambda parameter shadows the outer list, so each ReactionView gets only one
                // group; a chip click is reported as that reaction converted with
                // toChatReactionInput.
                groupedReactions.forEach { (_, reactions) ->
                    ReactionView(reactions) { chatReaction ->
                        onReactionClick(chatReaction.toChatReactionInput())
                    }
                }

                // Placed after the reaction chips in the same row; CommentsView composes nothing
                // when the count is 0.
                CommentsView(commentCount, visibleComments, onCommentClick)
            }
        }

        if (showReactionStatusPopup) {
            // Composed as a sibling of the column, not inside it, and the dismiss lambda is
            // remembered so its identity stays the same across recompositions.
            ChatReactionStatusPopup(
                chatMessageItem = chatMessageItem,
                offset = statusPopupPosition.value,
                onReactionClick = onReactionClick,
                onSendDirectMessage = onSendDirectMessage,
                onSendMail = onSendMail,
                onShowContact = onShowContact,
                onDismissRequest = remember {
                    { showReactionStatusPopup = false }
                }
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReactionView(
    reactions: List<ChatReaction>,
    onReactionClick: (ChatReaction) -> Unit,
) {
    // An empty group, a reaction with no input, or an input with no display text (a custom
    // reaction with null data) draws no chip.
    val firstReaction = reactions.firstOrNull() ?: return
    val reactionValue = firstReaction.input?.toStringValue() ?: return
    // The chip count is the group size, since every member of the group shares one type.
    val count = reactions.size.toString()
    val userNames = remember { mutableStateOf("") }
    // Keyed on the group's hash code, so the names are loaded again when the group's contents
    // change; reactionUserNames fills userNames off the main thread.
    LaunchedEffect(reactions.hashCode()) {
        withContext(Dispatchers.IO) {
            reactionUserNames(reactions, userNames)
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                // The tooltip reads the shared names state, so it shows whatever has been loaded
                // so far and updates when the load finishes.
                reactionTooltipText(userNames.value)
            }
        },
        // The tooltip starts visible while the reaction is hovered
        state = rememberTooltipState(initialIsVisible = isHovered),
    ) {
        // Any reaction in the group stands for the whole type, so the first one is reported on
        // click.
        AccessoriesContainerView(
            onClick = { onReactionClick(reactions.first()) }
        ) {
            // Receives the display text and the group size already turned into a string.
            reactionCount(reactionValue, count)
        }
    }
}

// Draws a comment icon and count inside the accessories container
// when there is at least one comment.
@Composable
private fun CommentsView(commentCount: Int, visibleComments: Boolean, onClick: () -> Unit) {
    if (commentCount > 0) {
        // An open thread (visibleComments) gets a dark fill with a white icon and count; otherwise
        // the theme container color and secondary text are used.
        val backgroundColor =
            if (visibleComments) Color(0xFF374151) else RendaVanTheme.colorScheme.datePickerSelectedContainer
        AccessoriesContainerView(
            backgroundColor = backgroundColor,
            onClick = onClick,
            content = { mod: Modifier ->
                Image(
                    painter = painterResource(Res.drawable.chat_thread),
                    contentDescription = null,
                    modifier = mod.width(16.dp),
                    colorFilter = if (visibleComments) ColorFilter.tint(Color.White) else null
                )
                Text(
                    text = commentCount.toString(),
                    modifier = mod,
                    color = if (visibleComments) Color.White else RendaVanTheme.colorScheme.secondaryText,
                    style = RendaVanTheme.typography.labelSmall
                )
            }
        )
    }
}

// Rounded, clickable container that lays its content out in a padded row.
@Composable
private fun AccessoriesContainerView(
    modifier: Modifier = Modifier,
    backgroundColor: Color = RendaVanTheme.colorScheme.datePickerSelectedContainer,
    onClick: () -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    // The Surface gives the chip its 16dp rounded shape and fill; the clickable Box inside it
    // carries the click.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = backgroundColor
    ) {
        Box(
            modifier = modifier.clickable { onClick() },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Children get this min-height modifier but must apply it themselves, as
                // CommentsView does for both icon and text, so mixed content lines up at 16dp or
                // more.
                content(Modifier.sizeIn(minHeight = 16.dp))
            }
        }
    }
}

// Display text of a reaction; custom reactions carry their own text in data.
@Composable
fun ChatReactionInput.toStringValue(): String? {
    // The when covers every ChatReactionType. Built-in types map to string resources, and Custom
    // returns its own data, which may be null; callers skip a null result.
    return when (type) {
        ChatReactionType.Ok -> stringResource(Res.string.chat_reaction_ok)
        ChatReactionType.Like -> stringResource(Res.string.chat_reaction_like)
        ChatReactionType.Heart -> stringResource(Res.string.chat_reaction_heart)
        ChatReactionType.Laugh -> stringResource(Res.string.chat_reaction_laugh)
        ChatReactionType.Surprised -> stringResource(Res.string.chat_reaction_surprised)
        ChatReactionType.Sad -> stringResource(Res.string.chat_reaction_sad)
        ChatReactionType.Angry -> stringResource(Res.string.chat_reaction_angry)
        ChatReactionType.Custom -> data
    }
}

// Popup listing who reacted to a message, with an emoji filter row and a member detail popup.
@Composable
fun ChatReactionStatusPopup(
    chatMessageItem: ChatMessageItem,
    offset: Offset,
    onReactionClick: (ChatReactionInput) -> Unit,
    onSendDirectMessage: (ChatMemberEntity) -> Unit,
    onSendMail: (ChatMemberEntity) -> Unit,
    onShowContact: (ChatMemberEntity) -> Unit,
    onDismissRequest: () -> Unit
) {
    // A message whose reactions are null opens a popup with no content.
    val reactions = chatMessageItem.reactions ?: return
    // The emoji bar starts from the defaults. Each reaction input not already present is inserted
    // at the front. Walking the reactions in reverse while inserting at index 0 keeps their
    // original order: custom inputs [A, B] give [A, B, defaults]. Because contains compares with
    // equals, a repeated input is added once. The list is remembered without a key, so it is built
    // once for each popup instance.
    val emojiList = remember {
        mutableStateOf<List<ChatReactionInput>>(
            ChatReactionInput.defaultReactions.toMutableList().apply {
                reactions.reversed().forEach {
                    if (!contains(it.input)) {
                        add(0, it.input)
                    }
                }
            })
    }
    // Grouped by display text rather than type, so the map keys can be compared directly with the
    // string held in selectedReaction.
    val groupByReactions = reactions.groupBy {
        it.input.toStringValue()
    }
    // The filter starts on the user's own reaction text, or on All when the user has not reacted.
    val selfReactionInputValue: String? = chatMessageItem.selfReactionInput()?.toStringValue()

    val selectedReaction = remember { mutableStateOf<String?>(selfReactionInputValue) }
    val account = remember { mutableStateOf<AccountEntity?>(null) }
    val chatMembers = remember { mutableStateOf<List<ChatMemberEntity>>(emptyList()) }
    val localDensity = LocalDensity.current
    // Stays 0dp until the action bar is measured; the member list is composed only after that.
    val width = remember {
        mutableStateOf<Dp>(0.dp)
    }

    val userProfilePopupChatMember = remember {
        mutableStateOf<ChatMemberEntity?>(null)
    }

    val listState = rememberLazyListState()

    // Runs once for each popup instance; the member load below waits for its result.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            loadAccount(account)
        }
    }

    // Reruns when the account changes and does nothing while it is still null.
    LaunchedEffect(account.value) {
        val accountId = account.value?.id ?: return@LaunchedEffect

        withContext(Dispatchers.IO) {
            loadChatMembers(reactions, accountId, chatMembers)
        }
    }

    // The Offset from trackStatusPopupPosition is cut to whole pixels for the popup position.
    OxShowPopup(
        offset.x.toInt(),
        offset.y.toInt(),
        true,
        onDismissRequest
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = 300.dp)
                .border(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder, RendaVanTheme.shapes.extraLarge)
                .background(Color.White, RendaVanTheme.shapes.extraLarge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // IntrinsicSize.Min makes the box exactly as wide as the action bar, so the divider
            // and the list below can match it.
            Box(modifier = Modifier.width(IntrinsicSize.Min)) {
                // The measured width is turned into dp with the current density and shared by the
                // divider and the member list.
                ChatMessageReactionActionBar(
                    modifier = Modifier
                        .onGloballyPositioned { coordinates ->
                            width.value = with(localDensity) { coordinates.size.width.toDp() }
                        },
                    contentPadding = PaddingValues(0.dp),
                    itemSpacing = 0.dp,
                    containerColor = Color.Transparent,
                    emojiList = emojiList.value,
                    selectedInput = chatMessageItem.selfReactionInput(),
                    onReactionClick = onReactionClick,
                    onDismissRequest = { onDismissRequest() }
                )
                // Aligned to the bottom of the box, so the divider sits along the lower edge of
                // the action bar.
                Spacer(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .height(1.dp)
                        .width(width.value)
                        .padding(horizontal = 8.dp)
                        .background(RendaVanTheme.colorScheme.secondaryButtonBorder.copy(alpha = 0.5f))
                )
            }
            // The label gets the total appended when there are reactions; 3 reactions show the
            // label followed by " (3)".
            Text(
                text = if (reactions.isEmpty()) stringResource(Res.string.chat_reactions) else stringResource(
                    Res.string.chat_reactions
                ) + " (" + reactions.size + ")",
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = RendaVanTheme.colorScheme.primaryText,
                style = RendaVanTheme.typography.labelSmall
            )
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All is selected exactly when no reaction text is selected, and choosing it
                // clears the selection.
                val all = stringResource(Res.string.all)
                ChatReactionStatusFilterButton(
                    text = all,
                    isSelected = selectedReaction.value == null,
                    onClick = {
                        selectedReaction.value = null
                    })
                // One button per distinct display text; a group whose text is null gets no button.
                groupByReactions.forEach { (_, reactions) ->
                    val emoji = reactions.first().input.toStringValue()
                    if (emoji != null) {
                        ChatReactionStatusFilterButton(
                            text = emoji,
                            isSelected = selectedReaction.value == emoji,
                            onClick = {
                                selectedReaction.value = emoji
                            })
                    }
                }
            }

            // Waiting for a non-zero width keeps the list from being laid out at 0dp before the
            // action bar has been measured.
            if (width.value > 0.dp) {
                OxScrollableLazyColumn(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .width(width.value)
                        .wrapContentHeight(),
                    state = listState
                ) {
                    // Without a selected filter, every reaction is listed
                    val list = groupByReactions[selectedReaction.value] ?: reactions

                    // A reaction is listed only when its email matches a loaded member, so the
                    // list stays empty until loadChatMembers has filled chatMembers.
                    list.forEach { reactionItem ->
                        val chatMember = chatMembers.value.firstOrNull { it.email == reactionItem.email }

                        if (chatMember != null) {
                            // The member's email is the item key, which also lets the profile
                            // popup find this row among the visible items.
                            item(key = chatMember.email) {
                                Box(
                                    modifier = Modifier
                                        .padding(horizontal = 8.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // A tap on the row stores the member, which opens the profile
                                    // popup below.
                                    ChatMessageReactionStatusItem(account.value, chatMember, reactionItem, onReactionClick = onReactionClick, onTap = {
                                        userProfilePopupChatMember.value = chatMember
                                    })
                                }
                            }
                        }
                    }
                }
            }

            userProfilePopupChatMember.value?.let {
                // Uses the pixel offset of the tapped member's row among the visible items, or 0
                // if that row has scrolled out of view.
                val offsetY = listState.layoutInfo.visibleItemsInfo.firstOrNull { item -> item.key == it.email }?.offset ?: 0

                // Placed 90 px across at the row's offset; dismissing it clears the stored member
                // so it closes.
                ChatUserDetailPopup(
                    currentAccount = account.value!!,
                    offset = IntOffset(90, offsetY),
                    member = it,
                    {},
                    { onSendDirectMessage(it) },
                    { onSendMail(it) },
                    { onShowContact(it) },
                    onDismissRequest = {
                        userProfilePopupChatMember.value = null
                    }
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatReactionStatusFilterButton(
    modifier: Modifier = Modifier,
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    borderColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
    selectedColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
    shape: Shape = RendaVanTheme.shapes.extraLarge
) {
    // The fill is added only when the button is selected, and before the border and padding, so it
    // covers the whole padded pill under the border.
    Text(
        text = text,
        modifier = modifier
            .widthIn(min = 40.dp)
            .runIf(isSelected) {
                background(selectedColor, shape)
            }
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .onClick {
                onClick()
            },
        color = if (isSelected) Color.White else RendaVanTheme.colorScheme.primaryText,
        style = RendaVanTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}

/**
 * Places the status popup 8 px below the laid-out element, in the parent's coordinates.
 */
private inline fun MutableState<Offset>.trackStatusPopupPosition(layoutCoordinates: LayoutCoordinates) {
    val parentPosition = layoutCoordinates.positionInParent()
    // Adds the element's height and 8 to its y position; an element at y = 120 that is 40 px tall
    // gives y = 168, with x unchanged.
    this.value = Offset(
        parentPosition.x,
        parentPosition.y + layoutCoordinates.size.height + 8
    )
}

/**
 * Passes the reaction's own input straight to the callback, with no conversion.
 */
private inline fun reactionClick(
    onReactionClick: (ChatReactionInput) -> Unit,
    it: ChatReaction
) {
    onReactionClick(it.input)
}
