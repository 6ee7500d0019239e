package so.rework.app.ui.screens.chat.detail.message

/** Where a message stands in a run of messages from one sender in the same minute. */
enum class ChatMessageGroupPosition { FIRST, MIDDLE, LAST, SINGLE }
