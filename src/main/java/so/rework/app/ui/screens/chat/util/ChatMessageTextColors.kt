/*
 * Holds the six colors that style links, mentions, search matches and selection in chat message
 * text, with factory functions that fill them from the app theme's color scheme and a default
 * function that picks the sent or received set from a flag.
 */
package so.rework.app.ui.screens.chat.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Every field defaults to Color.Unspecified, so a bare ChatMessageTextColors() leaves those
 * attributes unset in any SpanStyle built from it.
 */
data class ChatMessageTextColors(
    val link: Color = Color.Unspecified,
    val mentionText: Color = Color.Unspecified,
    val mentionedMeBackground: Color = Color.Unspecified,
    val mentionBackground: Color = Color.Unspecified,
    val searchHighlight: Color = Color.Unspecified,
    val selection: Color = Color.Unspecified
) {
    companion object {
        /**
         * Reads RendaVanTheme.colorScheme, so it can only be called from a composable.
         */
        @Composable
        fun receivedMessage(): ChatMessageTextColors {
            // Two mention backgrounds are supplied because the formatter picks
            // mentionedMeBackground when the mentioned member's address equals the account's
            // address, and mentionBackground otherwise.
            return ChatMessageTextColors(
                link = RendaVanTheme.colorScheme.primaryHighlight,
                mentionText = RendaVanTheme.colorScheme.chatMention,
                mentionBackground = RendaVanTheme.colorScheme.chatMentionBackground,
                mentionedMeBackground = RendaVanTheme.colorScheme.chatMentionedMeBackground,
                searchHighlight = RendaVanTheme.colorScheme.searchHighlight,
                selection = RendaVanTheme.colorScheme.chatTextSelection
            )
        }

        @Composable
        fun sentMessage(): ChatMessageTextColors {
            // Takes the same six theme colors as receivedMessage, so sent and received text are
            // styled alike.
            return ChatMessageTextColors(
                link = RendaVanTheme.colorScheme.primaryHighlight,
                mentionText = RendaVanTheme.colorScheme.chatMention,
                mentionBackground = RendaVanTheme.colorScheme.chatMentionBackground,
                mentionedMeBackground = RendaVanTheme.colorScheme.chatMentionedMeBackground,
                searchHighlight = RendaVanTheme.colorScheme.searchHighlight,
                selection = RendaVanTheme.colorScheme.chatTextSelection
            )
        }

        @Composable
        fun default(isSendMessage: Boolean = false): ChatMessageTextColors {
            // Called with no argument, isSendMessage is false and the received set is returned.
            return if (isSendMessage) {
                sentMessage()
            } else {
                receivedMessage()
            }
        }
    }
}
