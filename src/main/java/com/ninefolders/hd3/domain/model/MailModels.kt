package com.ninefolders.hd3.domain.model

enum class FocusedInbox { InboxImportant, InboxOther }

enum class ComposeType { New, Reply, ReplyAll, Forward }

enum class MessageType { Exchange, Imap, Gmail }

enum class ReadingPane { NoSplit, Right, Bottom }

enum class AiFeature { AiSummary, AiExtraction, AiExtractContact }

enum class TrashAction { MoveToTrash, PermanentlyDelete }

/** The outcome of an archive or move-to-junk request. */
enum class MessageArchiveOrJunkStatus { Success, NoFolder, NoToBeSupported, Failed }

/** How a multi-message action reaches the rest of each message's conversation in [folderId]. */
data class MessageGroupOption(
    val updateGroup: Boolean,
    val updateThreading: Boolean,
    val updateMeetingMessage: Boolean,
    val folderId: Long,
)

/** Options of a message action: [groupOption] null acts on the given messages only. */
data class MessageActionOption(
    val groupOption: MessageGroupOption?,
    val folderId: Long,
    val action: TrashAction = TrashAction.MoveToTrash,
    val confirmFailure: Boolean = false,
    val updateUI: Boolean = true,
)

/** Thread filter bits: which folders' messages join a conversation. */
object ThreadFilter {
    const val TRASH = 1
    const val ARCHIVE = 2
    const val SENT = 4
    const val JUNK = 8
    fun isTrash(filter: Int) = filter and TRASH != 0
    fun isArchive(filter: Int) = filter and ARCHIVE != 0
    fun isSent(filter: Int) = filter and SENT != 0
    fun isJunk(filter: Int) = filter and JUNK != 0
}

enum class DateFormatOption(val momentFormat: String) { System("YYYY-MM-DD"), MonthDayYear("MM/DD/YYYY"), DayMonthYear("DD/MM/YYYY") }

enum class TimeFormatOption(val momentFormat: String) { Hour12("h:mm A"), Hour24("HH:mm") }
