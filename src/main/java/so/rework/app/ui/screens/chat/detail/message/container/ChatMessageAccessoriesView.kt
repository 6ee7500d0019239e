package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReactionView(
    reactions: List<ChatReaction>,
    onReactionClick: (ChatReaction) -> Unit,
) {
    // An empty list or a reaction without input renders nothing, so the click handler below can
    // call first() without a guard.
    val firstReaction = reactions.firstOrNull() ?: return
    val reactionValue = firstReaction.input?.toStringValue() ?: return
    val count = reactions.size.toString()
    // Starts empty and is not reset when the reactions change, so the tooltip shows the previous
    // names until the new ones load.
    val userNames = remember { mutableStateOf("") }
    // Keyed on the list's hash, so the names reload whenever the reactions change. The lookup runs
    // on the IO dispatcher.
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
                reactionTooltipText(userNames.value)
            }
        },
        // The tooltip starts visible while the reaction is hovered
        state = rememberTooltipState(initialIsVisible = isHovered),
    ) {
        AccessoriesContainerView(
            onClick = { onReactionClick(reactions.first()) }
        ) {
            reactionCount(reactionValue, count)
        }
    }
}
