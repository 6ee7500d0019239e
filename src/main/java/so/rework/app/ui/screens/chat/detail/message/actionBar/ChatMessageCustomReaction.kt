/*
 * Gives the custom emoji reaction a fixed icon, tint and description through the shared
 * displayable interface, so it can sit alongside the enum actions; each method reads resources or
 * the theme during composition.
 */
package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_custom_emoji
import app.rendavan.desktop.desktop.generated.resources.toolbar_add_reaction
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Action bar entry for choosing a custom emoji reaction.
 */
data class ChatMessageCustomReaction(
    val value: Int = 0,
) : ChatMessageActionDisplayable {

    /**
     * Uses the same add-reaction icon as the Reaction entry; value does not change any displayed
     * result.
     */
    @Composable
    override fun toIcon(): Painter? = painterResource(Res.drawable.toolbar_add_reaction)

    @Composable
    override fun toTintColor(): Color =
        RendaVanTheme.colorScheme.primaryText

    @Composable
    override fun toDescription(): String =
        stringResource(Res.string.chat_custom_emoji)
}
