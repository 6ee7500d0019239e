/*
 * Adapts one chat reaction input to the action bar's display contract. A reaction with no string
 * value shows the add-reaction drawable and no text. Otherwise its string value is the text and
 * there is no icon. The description comes from the reaction type.
 */
package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_custom_emoji
import app.rendavan.desktop.desktop.generated.resources.toolbar_add_reaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.chat.detail.message.container.toStringValue
import so.rework.app.ui.theme.RendaVanTheme

internal data class ChatMessageReaction(
    val reactionInput: ChatReactionInput,
) : ChatMessageActionDisplayable {

    @Composable
    override fun toIcon(): Painter? {
        // Null and empty both count as "nothing to show". Since toText returns that same value,
        // the icon and a non-empty text are never shown together.
        return if (reactionInput.toStringValue().isNullOrEmpty()) {
            painterResource(Res.drawable.toolbar_add_reaction)
        } else {
            null
        }
    }

    @Composable
    override fun toText(): String? {
        return reactionInput.toStringValue()
    }

    @Composable
    override fun toTintColor(): Color {
        return RendaVanTheme.colorScheme.primaryText
    }

    @Composable
    override fun toDescription(): String {
        // Custom reactions get a localized label. Every other type falls back to the type's own
        // toString, unlocalized.
        return if (reactionInput.type == ChatReactionType.Custom) {
            stringResource(Res.string.chat_custom_emoji)
        } else {
            reactionInput.type.toString()
        }
    }
}
