/*
 * Holds chat detail screen state: a fixed last-read id plus Compose-observed fields whose changes
 * trigger recomposition.
 */
package so.rework.app.ui.screens.chat.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ChatDetailUiState(val lastReadMessageId: String?) {
    var hasNewMessage by mutableStateOf(false)
    var lastSentMessageId by mutableStateOf("")
    var lastReadAllMessageId by mutableStateOf("")
}
