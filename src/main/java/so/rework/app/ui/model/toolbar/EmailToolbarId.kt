/*
 * Defines every email toolbar entry as an enum constant that bundles an optional icon, an optional
 * label resource, a tint category, a flag value, an optional secondary label and whether the entry
 * appears on the toolbar. Callers read these fields directly, or call toAction to wrap a constant
 * in an EmailToolbarAction. The label is resolved through toolbarName, which works only from
 * composable code because it loads a string resource. Entries whose label is null, such as the
 * dividers, Space and many plain commands, get an empty name.
 */
package so.rework.app.ui.model.toolbar

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_actions
import app.rendavan.desktop.desktop.generated.resources.ai_actions_refresh
import app.rendavan.desktop.desktop.generated.resources.composer_forward
import app.rendavan.desktop.desktop.generated.resources.composer_new_mail
import app.rendavan.desktop.desktop.generated.resources.composer_reply
import app.rendavan.desktop.desktop.generated.resources.composer_reply_all
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.export_email
import app.rendavan.desktop.desktop.generated.resources.mailbox_list_labels
import app.rendavan.desktop.desktop.generated.resources.mark_as_read
import app.rendavan.desktop.desktop.generated.resources.mark_as_unread
import app.rendavan.desktop.desktop.generated.resources.menu_sync
import app.rendavan.desktop.desktop.generated.resources.move_to
import app.rendavan.desktop.desktop.generated.resources.move_to_archive
import app.rendavan.desktop.desktop.generated.resources.move_to_junk
import app.rendavan.desktop.desktop.generated.resources.next_email
import app.rendavan.desktop.desktop.generated.resources.not_junk
import app.rendavan.desktop.desktop.generated.resources.previous_email
import app.rendavan.desktop.desktop.generated.resources.report_junk
import app.rendavan.desktop.desktop.generated.resources.toolbar_ai_organize
import app.rendavan.desktop.desktop.generated.resources.toolbar_archive
import app.rendavan.desktop.desktop.generated.resources.toolbar_chevron_down
import app.rendavan.desktop.desktop.generated.resources.toolbar_chevron_up
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import app.rendavan.desktop.desktop.generated.resources.toolbar_email_forward
import app.rendavan.desktop.desktop.generated.resources.toolbar_email_mark_read
import app.rendavan.desktop.desktop.generated.resources.toolbar_email_mark_unread
import app.rendavan.desktop.desktop.generated.resources.toolbar_email_reply
import app.rendavan.desktop.desktop.generated.resources.toolbar_email_reply_all
import app.rendavan.desktop.desktop.generated.resources.toolbar_export
import app.rendavan.desktop.desktop.generated.resources.toolbar_junk
import app.rendavan.desktop.desktop.generated.resources.toolbar_label
import app.rendavan.desktop.desktop.generated.resources.toolbar_move
import app.rendavan.desktop.desktop.generated.resources.toolbar_refresh
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The arguments are given in the order icon, label, colour, flags. secondaryName defaults to null
 * and showToolbar defaults to true, so AISummaryAndOrganize is the only entry that sets a
 * secondary name and ExportMail is the only one hidden from the toolbar.
 */
enum class EmailToolbarId(
    val icon: DrawableResource?,
    val iconName: StringResource?,
    val color: IconColor,
    val flags: EmailToolbarFlags?,
    val secondaryName: StringResource? = null,
    val showToolbar: Boolean = true
) {
    /**
     * NewMail is the one entry that has a label but no icon, and it is tinted Primary.
     */
    NewMail(
        null,
        Res.string.composer_new_mail,
        IconColor.Primary,
        EmailToolbarFlags.NewAction
    ),
    Delete(
        Res.drawable.toolbar_delete,
        Res.string.delete,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    MoveToArchive(
        Res.drawable.toolbar_archive,
        Res.string.move_to_archive,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    MoveToJunk(
        Res.drawable.toolbar_junk,
        Res.string.move_to_junk,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    Move(
        Res.drawable.toolbar_move,
        Res.string.move_to,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    Reply(
        Res.drawable.toolbar_email_reply,
        Res.string.composer_reply,
        IconColor.Secondary,
        EmailToolbarFlags.NewAction
    ),
    ReplyAll(
        Res.drawable.toolbar_email_reply_all,
        Res.string.composer_reply_all,
        IconColor.Secondary,
        EmailToolbarFlags.NewAction
    ),
    /**
     * Forward is tinted Primary, while Reply and ReplyAll are tinted Secondary, even though all
     * three carry NewAction.
     */
    Forward(
        Res.drawable.toolbar_email_forward,
        Res.string.composer_forward,
        IconColor.Primary,
        EmailToolbarFlags.NewAction
    ),
    MarkAsRead(
        Res.drawable.toolbar_email_mark_read,
        Res.string.mark_as_read,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    MarkAsUnRead(
        Res.drawable.toolbar_email_mark_unread,
        Res.string.mark_as_unread,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    Sync(
        Res.drawable.toolbar_refresh,
        Res.string.menu_sync,
        IconColor.Normal,
        EmailToolbarFlags.NewAction
    ),
    /**
     * FirstDivider, Divider and Space hold identical values: no icon, no label, Divider tint and
     * None flag. Code can tell them apart only by which constant it holds.
     */
    FirstDivider(
        null,
        null,
        IconColor.Divider,
        EmailToolbarFlags.None
    ),
    Divider(
        null,
        null,
        IconColor.Divider,
        EmailToolbarFlags.None
    ),
    Space(
        null,
        null,
        IconColor.Divider,
        EmailToolbarFlags.None
    ),
    /**
     * This entry and the entries that follow with both icon and label null have no visible name,
     * so toolbarName returns an empty string for them. Among these entries, only Open and
     * PermanentlyDelete carry NewAction, and the rest carry None.
     */
    ForwardAsAttachment(null, null, IconColor.Normal, EmailToolbarFlags.None),
    Open(null, null, IconColor.Normal, EmailToolbarFlags.NewAction),
    PermanentlyDelete(null, null, IconColor.Normal, EmailToolbarFlags.NewAction),
    FollowUp(null, null, IconColor.Normal, EmailToolbarFlags.None),
    FollowClear(null, null, IconColor.Normal, EmailToolbarFlags.None),
    /**
     * The secondary name points to the same ai_actions resource as the primary label.
     */
    AISummaryAndOrganize(
        Res.drawable.toolbar_ai_organize,
        Res.string.ai_actions,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction,
        secondaryName = Res.string.ai_actions,
    ),
    /**
     * This entry shares its drawable with AISummaryAndOrganize. It differs only in its refresh
     * label and in having no secondary name.
     */
    ForceAISummaryAndOrganize(
        Res.drawable.toolbar_ai_organize,
        Res.string.ai_actions_refresh,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction
    ),
    ChangeToImportant(null, null, IconColor.Normal, EmailToolbarFlags.None),
    ChangeToOther(null, null, IconColor.Normal, EmailToolbarFlags.None),
    MarkAsReadWhenOpen(null, null, IconColor.Normal, EmailToolbarFlags.None),
    ImportantClear(null, null, IconColor.Normal, EmailToolbarFlags.None),
    Important(null, null, IconColor.Normal, EmailToolbarFlags.None),
    ShowLabels(Res.drawable.toolbar_label, Res.string.mailbox_list_labels, IconColor.Normal, EmailToolbarFlags.UpdateAction),
    UpdateLabels(null, null, IconColor.Normal, EmailToolbarFlags.None),

    /**
     * NotJunk and ReportJunk reuse the toolbar_junk drawable that MoveToJunk also uses, so only
     * their labels set them apart.
     */
    NotJunk(Res.drawable.toolbar_junk, Res.string.not_junk, IconColor.Normal, EmailToolbarFlags.UpdateAction),
    ReportJunk(Res.drawable.toolbar_junk, Res.string.report_junk, IconColor.Normal, EmailToolbarFlags.UpdateAction),

    /**
     * MoveDownMail and MoveUpMail are the only entries that have an icon but carry the None flag.
     */
    MoveDownMail(Res.drawable.toolbar_chevron_down, Res.string.next_email, IconColor.Normal, EmailToolbarFlags.None),
    MoveUpMail(Res.drawable.toolbar_chevron_up, Res.string.previous_email, IconColor.Normal, EmailToolbarFlags.None),

    /**
     * This entry keeps a full icon and label even though showToolbar is false, so code that lists
     * entries outside the toolbar can still draw it.
     */
    ExportMail(
        Res.drawable.toolbar_export,
        Res.string.export_email,
        IconColor.Normal,
        EmailToolbarFlags.UpdateAction,
        showToolbar = false // we don't show this icon in the toolbar
    ),

    SendAgain(null, null, IconColor.Normal, EmailToolbarFlags.None),
    NewEmailWithRecipients(null, null, IconColor.Normal, EmailToolbarFlags.None);

    /**
     * Each call builds a new EmailToolbarAction around this constant.
     */
    fun toAction() = EmailToolbarAction(this)

    /**
     * The getter is marked composable because stringResource has to run inside composition. For
     * example, Delete resolves its delete label, while Divider has a null iconName and falls back
     * to an empty string.
     */
    @get:Composable
    val toolbarName: String
        get() = iconName?.let {
            stringResource(it)
        } ?: ""
}
