package so.rework.app.ui.screens.mail.list.component.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Attachment
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.rework.foundation.model.ai.AiEmailStatus
import com.rework.foundation.model.ai.AiFeedBack
import com.rework.foundation.model.ai.AiLoading
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.theme.RendaVanTheme

/** Whether a row is a thread (or a single message) or one message shown inside an expanded thread. */
enum class ConversationType { Parent, Child }

/** A message of class "IPM.Schedule.Meeting.*" is a meeting request or reply. */
private fun isMeeting(messageClass: String?) = messageClass?.startsWith("IPM.Schedule.Meeting") == true

/** The row of the reading pane on the right: sender and date, subject, then the preview below. */
@Composable
fun ConversationItemVertical(
    currentAccount: Account, currentFolder: Folder, type: ConversationType, isExpanded: Boolean = false, isRead: Boolean,
    sender: String, sentAt: String, subject: String, snippet: String?, priority: Int, searchState: SearchState.MailSearchState?,
    messageClass: String?, showAttachment: Boolean, showChildren: Boolean = false, isFlagged: Boolean, isImportant: Boolean = false,
    unifiedNumMessages: Int = 0, priorityFocusInbox: FocusedInbox?, isHovered: Boolean, isDraft: Boolean, showAi: Boolean,
    aiFeedback: AiFeedBack?, onAction: (EmailToolbarAction) -> Unit, onSendFeedback: (AiFeedBack) -> Unit, mailboxId: Long,
    aiProgress: Set<AiFeature>, showAssigned: Boolean = false, categories: List<Category>, aiEmailStatus: AiEmailStatus? = null,
    showAssignedMe: Boolean = false, latestReply: String? = null, summaryLoading: AiLoading?, aiLoading: AiLoading? = null,
    isDelegator: Boolean = false, showExtractionAi: Boolean = false, isShowSafeReport: Boolean = true,
) {
    val row = RowData(isRead, sender, sentAt, subject, snippet, priority, searchState?.query, messageClass, showAttachment,
        showChildren, isFlagged, isImportant, unifiedNumMessages, isHovered, isDraft, showAi, categories, aiEmailStatus,
        showAssigned && showAssignedMe, latestReply, onAction, aiFeedback, onSendFeedback, currentFolder.isOutbox())
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SenderText(row, Modifier.weight(1f))
            TrailingIcons(row)
        }
        Row(verticalAlignment = Alignment.CenterVertically) { SubjectText(row, Modifier.weight(1f)) }
        if (!snippet.isNullOrEmpty()) {
            Text(highlight(snippet, row.query), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = RendaVanTheme.typography.labelMedium, color = RendaVanTheme.colorScheme.secondaryText)
        }
        Extras(row)
    }
}

/** The row of the reading pane at the bottom: sender, subject and preview, date on one line. */
@Composable
fun ConversationItemHorizontal(
    currentAccount: Account, currentFolder: Folder, type: ConversationType, isExpanded: Boolean = false, isRead: Boolean,
    sender: String, sentAt: String, subject: String, snippet: String?, priority: Int, searchState: SearchState.MailSearchState?,
    messageClass: String?, showAttachment: Boolean, showChildren: Boolean = false, isFlagged: Boolean, isImportant: Boolean = false,
    unifiedNumMessages: Int = 0, priorityFocusInbox: FocusedInbox?, isHovered: Boolean, isDraft: Boolean, showAi: Boolean,
    aiFeedback: AiFeedBack?, onAction: (EmailToolbarAction) -> Unit, onSendFeedback: (AiFeedBack) -> Unit, mailboxId: Long,
    aiProgress: Set<AiFeature>, showAssigned: Boolean = false, categories: List<Category>, aiEmailStatus: AiEmailStatus? = null,
    showAssignedMe: Boolean = false, latestReply: String? = null, summaryLoading: AiLoading?,
    isDelegator: Boolean = false, showExtractionAi: Boolean = false, isShowSafeReport: Boolean = true,
) = OneLineRow(
    RowData(isRead, sender, sentAt, subject, snippet, priority, searchState?.query, messageClass, showAttachment, showChildren,
        isFlagged, isImportant, unifiedNumMessages, isHovered, isDraft, showAi, categories, aiEmailStatus,
        showAssigned && showAssignedMe, latestReply, onAction, aiFeedback, onSendFeedback, currentFolder.isOutbox()), senderWidth = 180,
)

/** The row of the list without a reading pane: like the bottom layout, with a wider sender column. */
@Composable
fun ConversationItemNoSplit(
    currentAccount: Account, currentFolder: Folder, type: ConversationType, isExpanded: Boolean = false, isRead: Boolean,
    sender: String, sentAt: String, subject: String, snippet: String?, priority: Int, searchState: SearchState.MailSearchState?,
    messageClass: String?, showAttachment: Boolean, showChildren: Boolean = false, isFlagged: Boolean, isImportant: Boolean = false,
    unifiedNumMessages: Int = 0, priorityFocusInbox: FocusedInbox?, isHovered: Boolean, isDraft: Boolean, showAi: Boolean,
    aiFeedback: AiFeedBack?, onAction: (EmailToolbarAction) -> Unit, onSendFeedback: (AiFeedBack) -> Unit, mailboxId: Long,
    aiProgress: Set<AiFeature>, showAssigned: Boolean = false, categories: List<Category>, aiEmailStatus: AiEmailStatus? = null,
    showAssignedMe: Boolean = false, latestReply: String? = null, summaryLoading: AiLoading?,
    isDelegator: Boolean = false, showExtractionAi: Boolean = false, isShowSafeReport: Boolean = true,
) = OneLineRow(
    RowData(isRead, sender, sentAt, subject, snippet, priority, searchState?.query, messageClass, showAttachment, showChildren,
        isFlagged, isImportant, unifiedNumMessages, isHovered, isDraft, showAi, categories, aiEmailStatus,
        showAssigned && showAssignedMe, latestReply, onAction, aiFeedback, onSendFeedback, currentFolder.isOutbox()), senderWidth = 240,
)

private class RowData(
    val isRead: Boolean, val sender: String, val sentAt: String, val subject: String, val snippet: String?, val priority: Int,
    val query: String?, val messageClass: String?, val showAttachment: Boolean, val showChildren: Boolean, val isFlagged: Boolean,
    val isImportant: Boolean, val unifiedNumMessages: Int, val isHovered: Boolean, val isDraft: Boolean, val showAi: Boolean,
    val categories: List<Category>, val aiEmailStatus: AiEmailStatus?, val assignedMe: Boolean, val latestReply: String?,
    val onAction: (EmailToolbarAction) -> Unit, val aiFeedback: AiFeedBack?, val onSendFeedback: (AiFeedBack) -> Unit,
    val unsent: Boolean,
)

@Composable
private fun OneLineRow(row: RowData, senderWidth: Int) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SenderText(row, Modifier.width(senderWidth.dp))
            val line = buildAnnotatedString {
                append(highlight(row.subject, row.query))
                if (!row.snippet.isNullOrEmpty()) {
                    append("  ")
                    pushStyle(SpanStyle(color = Color.Gray, fontWeight = FontWeight.Normal))
                    append(highlight(row.snippet, row.query))
                    pop()
                }
            }
            Text(line, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = RendaVanTheme.typography.labelLarge.copy(fontWeight = if (row.isRead) FontWeight.Normal else FontWeight.Bold))
            Feedback(row)
            TrailingIcons(row)
        }
        Extras(row)
    }
}

@Composable
private fun SenderText(row: RowData, modifier: Modifier) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(
        if (row.isDraft) "[Draft] ${row.sender}" else row.sender, Modifier.weight(1f, fill = false), maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = RendaVanTheme.typography.labelLarge.copy(fontWeight = if (row.isRead) FontWeight.Normal else FontWeight.Bold),
        color = RendaVanTheme.colorScheme.primaryText,
    )
    if (row.showChildren && row.unifiedNumMessages > 1) {
        Text(" ${row.unifiedNumMessages}", style = RendaVanTheme.typography.labelMedium, color = RendaVanTheme.colorScheme.secondaryText)
    }
}

@Composable
private fun SubjectText(row: RowData, modifier: Modifier) {
    Text(highlight(row.subject, row.query), modifier, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = RendaVanTheme.typography.labelLarge.copy(fontWeight = if (row.isRead) FontWeight.Normal else FontWeight.SemiBold))
    if (row.showAi) Icon(Icons.Outlined.AutoAwesome, "AI", Modifier.size(14.dp), tint = RendaVanTheme.colorScheme.primaryHighlight)
    Feedback(row)
}

/** Under an AI summary: whether it helped; the chosen answer is highlighted. */
@Composable
private fun Feedback(row: RowData) {
    if (!row.showAi) return
    listOf(true to Icons.Outlined.ThumbUp, false to Icons.Outlined.ThumbDown).forEach { (positive, icon) ->
        Icon(icon, if (positive) "Helpful" else "Not helpful",
            Modifier.padding(start = 4.dp).size(14.dp).handMouseClickable(null) { row.onSendFeedback(AiFeedBack(0, AiFeature.AiSummary.name, positive)) },
            tint = if (row.aiFeedback?.positive == positive) RendaVanTheme.colorScheme.primaryHighlight else RendaVanTheme.colorScheme.secondaryText)
    }
}

/** Marks (meeting, high priority, important, attachment, flag) and the date; on hover the quick actions; in the Outbox, send again. */
@Composable
private fun RowScope.TrailingIcons(row: RowData) {
    val tint = RendaVanTheme.colorScheme.secondaryText
    if (isMeeting(row.messageClass)) Mark(Icons.Outlined.CalendarMonth, tint)
    if (row.priority > 1 || row.isImportant) Mark(Icons.Outlined.PriorityHigh, Color(0xFFE53935))
    if (row.showAttachment) Mark(Icons.Outlined.Attachment, tint)
    if (row.unsent) QuickAction(Icons.AutoMirrored.Outlined.Send, EmailToolbarId.SendAgain, row.onAction)
    if (row.isHovered) {
        QuickAction(if (row.isRead) Icons.Outlined.MarkEmailUnread else Icons.Outlined.MarkEmailRead,
            if (row.isRead) EmailToolbarId.MarkAsUnRead else EmailToolbarId.MarkAsRead, row.onAction)
        QuickAction(Icons.Outlined.Flag, if (row.isFlagged) EmailToolbarId.FollowClear else EmailToolbarId.FollowUp, row.onAction)
        QuickAction(Icons.Outlined.Delete, EmailToolbarId.Delete, row.onAction)
    } else {
        if (row.isFlagged) Mark(Icons.Outlined.Flag, Color(0xFFE53935))
        Text(row.sentAt, maxLines = 1, style = RendaVanTheme.typography.labelMedium, color = tint)
    }
}

@Composable
private fun Mark(icon: ImageVector, tint: Color) = Icon(icon, null, Modifier.padding(end = 4.dp).size(14.dp), tint = tint)

@Composable
private fun QuickAction(icon: ImageVector, id: EmailToolbarId, onAction: (EmailToolbarAction) -> Unit) = Icon(
    icon, id.name, Modifier.padding(start = 4.dp).size(18.dp).handMouseClickable(null) { onAction(id.toAction()) },
    tint = RendaVanTheme.colorScheme.toolbarIconTint,
)

/** Categories, the AI task status, an assignment to me and the latest reply, when there are any. */
@Composable
private fun Extras(row: RowData) {
    if (row.categories.isEmpty() && row.aiEmailStatus == null && !row.assignedMe && row.latestReply == null) return
    Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        row.categories.forEach { Chip(it.name, Color(it.color)) }
        row.aiEmailStatus?.let { Chip(it.value, RendaVanTheme.colorScheme.primaryHighlight) }
        if (row.assignedMe) Chip("@me", RendaVanTheme.colorScheme.primaryHighlight)
        row.latestReply?.let {
            Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = RendaVanTheme.typography.labelSmall,
                color = RendaVanTheme.colorScheme.secondaryText)
        }
    }
}

@Composable
private fun Chip(text: String, color: Color) = Text(
    text, Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
    maxLines = 1, style = RendaVanTheme.typography.labelSmall, color = color,
)

/** [text] with the words of [query] marked, as the search results show them. */
private fun highlight(text: String, query: String?): AnnotatedString {
    val words = query.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        words.forEach { w ->
            var i = text.indexOf(w, ignoreCase = true)
            while (i >= 0) {
                addStyle(SpanStyle(background = Color(0x66FFEB3B)), i, i + w.length)
                i = text.indexOf(w, i + w.length, ignoreCase = true)
            }
        }
    }
}
