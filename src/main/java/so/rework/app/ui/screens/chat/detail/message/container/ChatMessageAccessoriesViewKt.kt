package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.all
import app.rendavan.desktop.desktop.generated.resources.chat_reactions
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import com.ninefolders.hd3.domain.model.virtual.selfReactionInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.contextmenu.OxShowPopup
import so.rework.app.ui.screens.chat.commonUI.ChatUserDetailPopup
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageReactionActionBar
import so.rework.app.ui.theme.RendaVanTheme

// Popup listing who reacted to a message, with an emoji filter row and a member detail popup.
@Composable
fun ChatReactionStatusPopup(
    chatMessageItem: ChatMessageItem,
    offset: Offset,
    onReactionClick: (ChatReactionInput) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Nothing is shown when the message has no reaction list.
    val reactions = chatMessageItem.reactions ?: return
    // This list is built once, with no key, so reactions that change while the popup is open do
    // not add emojis here.
    val emojiList = remember {
        mutableStateOf<List<ChatReactionInput>>(
            ChatReactionInput.defaultReactions.toMutableList().apply {
                // Reacted inputs that are not defaults are put in front of the defaults. Walking
                // backwards while inserting at index 0 keeps their original order: reactions [A,
                // B] with defaults [D] give [A, B, D]. The contains check keeps each input listed
                // only once.
                reactions.reversed().forEach {
                    if (!contains(it.input)) {
                        add(0, it.input)
                    }
                }
            })
    }
    val groupByReactions = reactions.groupBy {
        it.input.toStringValue()
    }
    val selfReactionInputValue: String? = chatMessageItem.selfReactionInput()?.toStringValue()

    // The filter starts on the user's own reaction. Null means "All".
    val selectedReaction = remember { mutableStateOf<String?>(selfReactionInputValue) }
    val account = remember { mutableStateOf<AccountEntity?>(null) }
    val chatMembers = remember { mutableStateOf<List<ChatMemberEntity>>(emptyList()) }
    val localDensity = LocalDensity.current
    val width = remember {
        mutableStateOf<Dp>(0.dp)
    }

    val userPofilePopupChatMember = remember {
        mutableStateOf<ChatMemberEntity?>(null)
    }

    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            loadAccount(account)
        }
    }

    // The member lookup runs again whenever the account changes. It is skipped until an account
    // with an id is loaded.
    LaunchedEffect(account.value) {
        val accountId = account.value?.id ?: return@LaunchedEffect

        withContext(Dispatchers.IO) {
            loadChatMembers(reactions, accountId, chatMembers)
        }
    }

    // The offset is cut to whole pixels.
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
            // The width follows the action bar. Its measured width then sizes the divider and the
            // member list, so all three line up.
            Box(modifier = Modifier.width(IntrinsicSize.Min)) {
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
                // Padding comes after width, so the 1dp line is inset 8dp on each side within the
                // measured width.
                Spacer(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .height(1.dp)
                        .width(width.value)
                        .padding(horizontal = 8.dp)
                        .background(RendaVanTheme.colorScheme.secondaryButtonBorder.copy(alpha = 0.5f))
                )
            }
            Text(
                text = if (emojiList.value.size > 1) stringResource(Res.string.chat_reactions) else stringResource(
                    Res.string.chat_reactions
                ) + " (" + emojiList.value.size + ")",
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
                val all = stringResource(Res.string.all)
                ChatReactionStatusFilterButton(
                    title = all,
                    selected = selectedReaction.value == null,
                    onClick = {
                        selectedReaction.value = null
                    })
                // groupBy keeps first-appearance order, so filter buttons follow the order in
                // which reactions were made.
                groupByReactions.forEach { (_, reactions) ->
                    val emoji = reactions.first().input.toStringValue()
                    // An input with no string value gets no filter button.
                    if (emoji != null) {
                        ChatReactionStatusFilterButton(
                            title = emoji,
                            selected = selectedReaction.value == emoji,
                            onClick = {
                                selectedReaction.value = emoji
                            })
                    }
                }
            }

            // The list is composed only after the action bar has been measured, so it never lays
            // out at zero width.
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

                    list.forEach { reactionItem ->
                        val chatMember = chatMembers.value.firstOrNull { it.email == reactionItem.email }

                        // Reactions whose email matches no loaded member are left out. The list
                        // stays empty until members load.
                        if (chatMember != null) {
                            // The member email is the item key, so the detail popup can find this
                            // row in the visible items.
                            item(key = chatMember.email) {
                                Box(
                                    modifier = Modifier
                                        .padding(horizontal = 8.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    ChatMessageReactionStatusItem(account.value, chatMember, reactionItem, onReactionClick = onReactionClick, onTap = {
                                        userPofilePopupChatMember.value = chatMember
                                    })
                                }
                            }
                        }
                    }
                }
            }

            userPofilePopupChatMember.value?.let {
                // If the tapped row has scrolled out of view, the popup falls back to a vertical
                // offset of 0.
                val offsetY = listState.layoutInfo.visibleItemsInfo.firstOrNull { item -> item.key == it.email }?.offset ?: 0

                ChatUserDetailPopup(
                    account = account.value!!,
                    offset = IntOffset(90, offsetY),
                    member = it,
                    {},
                    {},
                    {},
                    {},
                    onDismiss = {
                        userPofilePopupChatMember.value = null
                    }
                )
            }
        }
    }
}
