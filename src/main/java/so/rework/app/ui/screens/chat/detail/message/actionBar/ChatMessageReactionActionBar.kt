/*
 * Lays out the reaction choices for one message and reports the pick through two callbacks in a
 * fixed order. Every entry of emojiList becomes a bar item given the reader's current choice, and
 * a trailing custom entry toggles a local text field. Both routes end in choose, which calls
 * onReactionClick and then onDismissRequest, so the caller gets the reaction before being told to
 * close the bar.
 */
package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The reactions to choose from, the chosen one marked, then the custom emoji entry, which opens a
 * field to type any emoji in (Enter reacts with it). A choice reacts and closes the bar.
 */
@Composable
fun ChatMessageReactionActionBar(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(8.dp),
    itemSpacing: Dp = 0.dp,
    containerColor: Color = Color.White,
    emojiList: List<ChatReactionInput> = ChatReactionInput.defaultReactions,
    selectedInput: ChatReactionInput?,
    onReactionClick: (ChatReactionInput) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Both values live only in this composition. The typed text survives closing and reopening the
    // field, because toggling customOpen does not clear it.
    var customOpen by remember { mutableStateOf(false) }
    var custom by remember { mutableStateOf("") }
    val choose = { input: ChatReactionInput ->
        onReactionClick(input)
        onDismissRequest()
    }
    Column(modifier = modifier.background(containerColor).padding(contentPadding)) {
        Row(horizontalArrangement = Arrangement.spacedBy(itemSpacing), verticalAlignment = Alignment.CenterVertically) {
            // Every default item receives the same selectedItem, built from selectedInput, or null
            // when the reader has no reaction. The custom entry below is given no selected item
            // and no indicator.
            emojiList.forEach { input ->
                ChatMessageActionBarItem(
                    item = ChatMessageReaction(input),
                    enabledIndicator = true,
                    selectedItem = selectedInput?.let { ChatMessageReaction(it) },
                    onClick = { choose(it.reactionInput) },
                )
            }
            ChatMessageActionBarItem(item = ChatMessageCustomReaction(), onClick = { customOpen = !customOpen })
        }
        if (customOpen) {
            BasicTextField(
                value = custom,
                onValueChange = { custom = it },
                singleLine = true,
                textStyle = RendaVanTheme.typography.titleLarge,
                modifier = Modifier
                    .padding(8.dp)
                    .width(120.dp)
                    .onPreviewKeyEvent {
                        // Only a key-down Enter with non-blank text is taken, and returning true
                        // consumes it before the field sees it. Returning false lets every other
                        // key through, and also Enter on empty or spaces-only text. Text with
                        // surrounding spaces is trimmed before it is sent as a Custom reaction.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown && custom.isNotBlank()) {
                            choose(ChatReactionInput(ChatReactionType.Custom, custom.trim()))
                            true
                        } else false
                    },
            )
        }
    }
}
