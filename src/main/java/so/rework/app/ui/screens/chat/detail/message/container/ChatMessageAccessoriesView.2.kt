package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem

@Composable
fun ChatMessageAccessoriesView(
    modifier: Modifier = Modifier,
    chatMessageItem: ChatMessageItem,
    visibleCommentCount : Boolean = true,
    visibleComments: Boolean,
    onReactionClick: (ChatReactionInput) -> Unit,
    onCommentClick : () -> Unit
) {
    // Null reactions count as empty, and deleted ones are dropped. The list is recomputed only
    // when the reactions reference changes.
    val reactions by remember(chatMessageItem.reactions) {
        derivedStateOf {
            chatMessageItem.reactions.orEmpty().filter {
                it.status != ChatItemFlags.Delete
            }
        }
    }

    val commentCount by remember(chatMessageItem) {
        derivedStateOf {
            // A zero or negative count, or a hidden count, becomes 0.
            if (visibleCommentCount && chatMessageItem.comments > 0) {
                chatMessageItem.comments
            } else {
                0
            }
        }
    }

    // Nothing is drawn without live reactions or comments. The popup state lives inside this
    // branch, so it resets when the branch leaves composition.
    if (reactions.isNotEmpty() || commentCount != 0) {
        var showReactionStatusPopup by remember { mutableStateOf(false) }
        var statusPopupPosition by remember { mutableStateOf(Offset.Zero) }

        Column(
            modifier = modifier
                .onGloballyPositioned { statusPopupPosition = it.positionInWindow() }
                .padding(top = 4.dp)
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                                // Accepting an already-consumed down lets a tap on a child still
                                // open the popup.
                                val down = awaitFirstDown(requireUnconsumed = false)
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

                // groupBy keeps the order in which each type first appears, giving one
                // ReactionView per type.
                val groupedReactions = reactions.groupBy { it.type }

                groupedReactions.forEach { (_, reactions) ->
                    ReactionView(reactions) { chatReaction ->
                        onReactionClick(chatReaction.toChatReactionInput())
                    }
                }

                CommentsView(commentCount, visibleComments, onCommentClick)
            }
        }

        if (showReactionStatusPopup) {
            ChatReactionStatusPopup(
                chatMessageItem = chatMessageItem,
                position = statusPopupPosition,
                onReplyClick = onReactionClick,
                onDismiss = remember {
                    { showReactionStatusPopup = false }
                }
            )
        }
    }
}
