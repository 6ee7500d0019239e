/*
 * Holds one message's status-view inputs and renders ChatStatusView from them, turning its
 * callbacks into effects. A measured size is converted to Dp and written into the shared
 * dateTimeViewSize state. Resend and delete taps become the matching ChatMessageAction, which is
 * passed to onMessageAction.
 */
package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import so.rework.app.ui.screens.chat.detail.message.ChatMessageFlags
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageAction

internal class ChatMessageContainerStatusView(
    private val chatMessage: ChatMessageItem,
    private val flags: ChatMessageFlags,
    private val chatRoom: ChatRoomEntity,
    private val density: Density,
    private val onMessageAction: (ChatMessageAction) -> Unit,
    private val dateTimeViewSize: MutableState<DpSize>
) {
    @Composable
    fun invoke() {
        // Each callback is wrapped in remember, keyed on density or onMessageAction. This way
        // ChatStatusView gets the same lambda instance across recompositions until that key
        // changes, rather than a new one every time.
        ChatStatusView(
            chatMessage = chatMessage,
            flags = flags,
            onSizeChanged = remember(density) {
                { size: IntSize ->
                    dateTimeViewSize.value = size.toDpSize(density)
                }
            },
            onResend = remember(onMessageAction) {
                {
                    onMessageAction(ChatMessageAction.Resend)
                }
            },
            onDelete = remember(onMessageAction) {
                {
                    onMessageAction(ChatMessageAction.Delete)
                }
            },
            chatRoom = chatRoom
        )
    }
}
