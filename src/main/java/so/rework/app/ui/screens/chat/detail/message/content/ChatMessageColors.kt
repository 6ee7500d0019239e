package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can create or read these colors.
 */
private data class ChatMessageColors(
    val background: Color,
    val text: Color,
    val selection: Color,
)
