package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.ui.graphics.Color

/**
 * The colors of a message bubble: its background, its text and the text selection.
 */
internal data class ChatMessageColors(
    val background: Color,
    val text: Color,
    val selection: Color,
)
