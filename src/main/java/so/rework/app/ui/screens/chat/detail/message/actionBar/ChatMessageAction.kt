/*
 * Defines the actions a chat message can offer, with the icon, title and tint for each, and builds
 * the ordered lists for the floating action bar and the context menu. The display methods are
 * composables, so they must be called during composition because they read resources and the
 * theme. The companion builders turn message flags into plain lists, and contextMenuActions also
 * drops any entry whose isEnabled is false.
 */
package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_comments
import app.rendavan.desktop.desktop.generated.resources.chat_copy_file
import app.rendavan.desktop.desktop.generated.resources.chat_copy_image
import app.rendavan.desktop.desktop.generated.resources.chat_copy_message
import app.rendavan.desktop.desktop.generated.resources.chat_delete_message
import app.rendavan.desktop.desktop.generated.resources.chat_edit_message
import app.rendavan.desktop.desktop.generated.resources.chat_reaction
import app.rendavan.desktop.desktop.generated.resources.chat_reply
import app.rendavan.desktop.desktop.generated.resources.chat_resend_message
import app.rendavan.desktop.desktop.generated.resources.chat_seen_by
import app.rendavan.desktop.desktop.generated.resources.ic_button_chat_resend
import app.rendavan.desktop.desktop.generated.resources.ic_toolbar_share_email
import app.rendavan.desktop.desktop.generated.resources.share
import app.rendavan.desktop.desktop.generated.resources.toolbar_add_reaction
import app.rendavan.desktop.desktop.generated.resources.toolbar_comments
import app.rendavan.desktop.desktop.generated.resources.toolbar_copy
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import app.rendavan.desktop.desktop.generated.resources.toolbar_edit
import app.rendavan.desktop.desktop.generated.resources.toolbar_more_h
import app.rendavan.desktop.desktop.generated.resources.toolbar_reply_to
import app.rendavan.desktop.desktop.generated.resources.toolbar_seen_by
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.theme.RendaVanTheme

enum class ChatMessageAction : ChatMessageActionDisplayable {

    /**
     * contextMenuActions keeps entries in this declaration order, so reordering them here reorders
     * the context menu.
     */
    Reaction, Comments, Reply, CopyMessage, CopyFile, CopyImage, Share, Resend, Edit, ViewReadStatus, Delete, More;

    /**
     * The three copy actions share one icon; every entry has a branch, so the when needs no else.
     */
    @Composable
    override fun toIcon() = when (this) {
        Reaction -> painterResource(Res.drawable.toolbar_add_reaction)
        Comments -> painterResource(Res.drawable.toolbar_comments)
        Reply -> painterResource(Res.drawable.toolbar_reply_to)
        CopyMessage -> painterResource(Res.drawable.toolbar_copy)
        CopyFile -> painterResource(Res.drawable.toolbar_copy)
        CopyImage -> painterResource(Res.drawable.toolbar_copy)
        Share -> painterResource(Res.drawable.ic_toolbar_share_email)
        Edit -> painterResource(Res.drawable.toolbar_edit)
        Delete -> painterResource(Res.drawable.toolbar_delete)
        Resend -> painterResource(Res.drawable.ic_button_chat_resend)
        ViewReadStatus -> painterResource(Res.drawable.toolbar_seen_by)
        More -> painterResource(Res.drawable.toolbar_more_h)
    }

    /**
     * More has no title string, so it reaches the else branch and gets an empty string.
     */
    @Composable
    override fun toTitle() = when (this) {
        Reaction -> stringResource(Res.string.chat_reaction)
        Comments -> stringResource(Res.string.chat_comments)
        Reply -> stringResource(Res.string.chat_reply)
        CopyMessage -> stringResource(Res.string.chat_copy_message)
        CopyFile -> stringResource(Res.string.chat_copy_file)
        CopyImage -> stringResource(Res.string.chat_copy_image)
        Share -> stringResource(Res.string.share)
        Edit -> stringResource(Res.string.chat_edit_message)
        Delete -> stringResource(Res.string.chat_delete_message)
        Resend -> stringResource(Res.string.chat_resend_message)
        ViewReadStatus -> stringResource(Res.string.chat_seen_by)
        else -> ""
    }

    /**
     * Only Delete is red; all other entries use the theme's secondary text color.
     */
    @Composable
    override fun toTintColor(): Color =
        when (this) {
            Delete -> Color.Red
            else -> RendaVanTheme.colorScheme.secondaryText
        }

    /**
     * Share, CopyFile and CopyImage report disabled, which keeps them out of contextMenuActions.
     */
    override fun isEnabled(): Boolean {
        return !listOf(Share, CopyFile, CopyImage).contains(this)
    }

    companion object {
        /**
         * A sent message outside a thread gives Reaction, Comments, Reply, CopyMessage, Edit,
         * ViewReadStatus, Delete; a received thread message gives Reaction, Reply, CopyMessage.
         */
        fun floatingDefaultActions(
            isSendMessage: Boolean,
            isThread: Boolean,
        ): List<ChatMessageAction> {
            val defaultActions = mutableListOf(
                Reaction,
                Comments,
                Reply,
                CopyMessage,
            )

            // Inside a thread, Comments is removed and ViewReadStatus is not added below.
            if (isThread) defaultActions.removeIf { it == Comments }

            if (isSendMessage) defaultActions.add(Edit)

            if (!isThread) defaultActions.add(ViewReadStatus)


            // Delete is appended last, after ViewReadStatus, so it ends the list whenever present.
            if (isSendMessage) defaultActions.add(Delete)

            return defaultActions
        }

        fun editableActions(): List<ChatMessageAction> {
            return listOf(
                Edit, Delete
            )
        }

        fun contextMenuActions(isSendMessage: Boolean, hasTextMessage: Boolean, isSingleImage: Boolean): List<ChatMessageAction> {
            // Edit and Delete are excluded only when isSendMessage is false; when it is true, the
            // exclusion list is empty.
            val editableActions = if (isSendMessage) emptyList() else editableActions()

            // For a received message with text this yields Comments, Reply, CopyMessage,
            // ViewReadStatus, because Reaction, Resend and More are always removed, Edit and
            // Delete are excluded, and the remaining entries fail isEnabled.
            var actions = ChatMessageAction.entries.filter {
                it != Resend && it != Reaction && it != More && !editableActions.contains(it) && it.isEnabled()
            }
            // Without text, CopyMessage is removed as well.
            if (!hasTextMessage) actions = actions.filter { it != CopyMessage }

            return actions
        }
    }
}
