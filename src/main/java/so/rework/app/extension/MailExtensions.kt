package so.rework.app.extension

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_all_inboxes
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_archive
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_drafts
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_inbox
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_junk
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_outbox
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_sent
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_starred
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_trash
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_unread
import com.ninefolders.hd3.domain.model.virtual.Folder
import org.jetbrains.compose.resources.StringResource

/** The shown name of a system or virtual folder; null for a user folder, which shows its own name. */
val Folder?.displayName: StringResource?
    get() = when (this?.type) {
        Folder.TYPE_INBOX -> Res.string.mailbox_name_display_inbox
        Folder.TYPE_DRAFTS -> Res.string.mailbox_name_display_drafts
        Folder.TYPE_OUTBOX -> Res.string.mailbox_name_display_outbox
        Folder.TYPE_SENT -> Res.string.mailbox_name_display_sent
        Folder.TYPE_TRASH -> Res.string.mailbox_name_display_trash
        Folder.TYPE_JUNK -> Res.string.mailbox_name_display_junk
        Folder.TYPE_ARCHIVE -> Res.string.mailbox_name_display_archive
        Folder.TYPE_STARRED -> Res.string.mailbox_name_display_starred
        Folder.TYPE_UNREAD -> Res.string.mailbox_name_display_unread
        Folder.TYPE_ALL_INBOXES -> Res.string.mailbox_name_display_all_inboxes
        else -> null
    }

/** The subject an AI summary gives: its first line, when the summary has more than one. */
fun String.toSubject(): String? = lines().takeIf { it.size > 1 }?.first()?.trim()?.ifEmpty { null }

/** The preview an AI summary gives: the text after its subject line (the whole text for one line). */
fun String.toSnippet(): String? = (if (lines().size > 1) lines().drop(1).joinToString(" ") else this).trim().ifEmpty { null }
