/*
 * Derives the display flags for one chat message by comparing it with its previous and next
 * messages. The caller supplies flags it already knows, such as editing or highlight, and create
 * passes them through unchanged. The author, day, time and grouping flags are computed from the
 * neighbours. calculateMessageGroupPosition is public, so the grouping can also be computed on its
 * own.
 */
package so.rework.app.ui.screens.chat.detail.message

import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import so.rework.app.ui.screens.chat.util.isSameDateTime
import so.rework.app.ui.screens.chat.util.isSameDay

/**
 * An immutable set of flags for drawing one message; as a data class, two instances with equal
 * fields are equal.
 */
data class ChatMessageFlags(

    val messageId: String,

    val isSendMessage: Boolean,
    val isParentMessage: Boolean,
    val isFirstMessageByAuthor: Boolean,
    val isLastMessageByAuthor: Boolean,
    val isFirstMessageByDay: Boolean,
    val isLastMessageDateTimeSame: Boolean,
    val isLastSentMessage: Boolean,
    val isLastReadAllMessage: Boolean,
    val isThread: Boolean,
    val isEditing: Boolean,
    val isOpenThread: Boolean,
    val isHighlighted: Boolean,
    val isExtraSlot: Boolean,
    val useMessageFloatingActionMenu: Boolean,

    val messageGroupPosition: ChatMessageGroupPosition,
) {
    companion object {

        /**
         * When a neighbour is missing, its sender is compared as null and its time as 0, so these
         * comparisons usually treat the edge of the list as a boundary.
         */
        fun create(
            message: ChatMessageItem,
            prevMessage: ChatMessageItem?,
            nextMessage: ChatMessageItem?,
            isSendMessage: Boolean,
            isParentMessage: Boolean,
            isLastSentMessage: Boolean,
            isLastReadAllMessage: Boolean,
            isThread: Boolean,
            isEditing: Boolean,
            isOpenThread: Boolean,
            isHighlighted: Boolean,
            isExtraSlot: Boolean,
            useMessageFloatingActionMenu: Boolean
        ): ChatMessageFlags {
            return ChatMessageFlags(
                messageId = message.messageId,
                isSendMessage = isSendMessage,
                isParentMessage = isParentMessage,
                isFirstMessageByAuthor = prevMessage?.sender != message.sender,
                isLastMessageByAuthor = nextMessage?.sender != message.sender,
                isFirstMessageByDay = !isSameDay(message.createTime, nextMessage?.createTime ?: 0),
                isLastMessageDateTimeSame = isSameDateTime(
                    message.createTime,
                    nextMessage?.createTime ?: 0
                ),
                isLastSentMessage = isLastSentMessage,
                isLastReadAllMessage = isLastReadAllMessage,
                isThread = isThread,
                isEditing = isEditing,
                isOpenThread = isOpenThread,
                isHighlighted = isHighlighted,
                isExtraSlot = isExtraSlot,
                useMessageFloatingActionMenu = useMessageFloatingActionMenu,
                messageGroupPosition = calculateMessageGroupPosition(
                    message = message,
                    prevMessage = prevMessage,
                    nextMessage = nextMessage
                )
            )
        }

        /**
         * A match needs both the same sender and isSameDateTime to hold. Example: the previous
         * message has the same sender and time, and the next has another sender, so the result is
         * FIRST.
         */
        fun calculateMessageGroupPosition(
            message: ChatMessageItem,
            prevMessage: ChatMessageItem?,
            nextMessage: ChatMessageItem?,
        ): ChatMessageGroupPosition {
            val isSameSenderAsPreviousMessage =
                message.sender == prevMessage?.sender
            val isSameTimeAsPreviousMessage =
                isSameDateTime(message.createTime, prevMessage?.createTime ?: 0)
            val isSameSenderAsNextMessage =
                message.sender == nextMessage?.sender
            val isSameTimeAsNextMessage =
                isSameDateTime(message.createTime, nextMessage?.createTime ?: 0)

            // MIDDLE must be tested first, because its condition implies the FIRST and LAST
            // conditions, which would otherwise match first.
            return when {
                isSameSenderAsPreviousMessage
                        &&
                        isSameSenderAsNextMessage
                        &&
                        isSameTimeAsPreviousMessage
                        &&
                        isSameTimeAsNextMessage -> ChatMessageGroupPosition.MIDDLE
                isSameSenderAsPreviousMessage && isSameTimeAsPreviousMessage -> ChatMessageGroupPosition.FIRST
                isSameSenderAsNextMessage && isSameTimeAsNextMessage -> ChatMessageGroupPosition.LAST
                else -> ChatMessageGroupPosition.SINGLE
            }
        }
    }
}
