package so.rework.app.data.controller

import androidx.compose.ui.graphics.Color
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_reply_draft_summary
import app.rendavan.desktop.desktop.generated.resources.ai_reply_draft_title
import app.rendavan.desktop.desktop.generated.resources.ic_toolbar_info
import app.rendavan.desktop.desktop.generated.resources.loading_create_ai_reply
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.undo
import com.ninefolders.hd3.domain.manager.AppChangeNotifier
import com.ninefolders.hd3.domain.model.ToastAction
import com.ninefolders.hd3.domain.model.ToastActionType
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import com.ninefolders.hd3.domain.model.ToastDuration
import com.ninefolders.hd3.domain.model.UndoAction
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.rework.foundation.model.ai.AiReply
import org.jetbrains.compose.resources.getString
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.DrawableValue
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.base.view.dialog.AiReplyDialogView

class EmailActionController(
    private val confirmDialogComponent: UserActionDialogComponent,
    private val progressComponent: ProgressBehaviorComponent,
    private val accountRepository: AccountRepository,
    private val appNotifyChangeManager: AppChangeNotifier
) {

    // In a combined mailbox the messages decide: Gmail only when they all share one Gmail account.
    private fun isGmail(
        folder: Folder,
        messageIds: List<ConversationItemId>
    ): Boolean {
        if (VirtualMailbox.isCombinedAccountId(folder.accountId)) {
            val accountIds = messageIds.map { it.accountId }
            // An empty message list gives a set size of 0 and returns false, so first() below is
            // only reached when at least one id exists and all ids share a single account.
            return if (accountIds.toSet().size == 1) {
                val account = accountRepository.getAccount(messageIds.first().accountId)
                // An account id with no stored account counts as not Gmail.
                account?.isGmailProtocolType ?: false
            } else {
                false
            }
        } else {
            return folder.isGmail
        }
    }

    private suspend fun showAiReplyDialog(itemId: ConversationItemId): AiReply? {
        // This same view instance is both shown in the dialog and queried for the reply
        // afterwards, so the two must not be split into separate instances.
        val additionalView = AiReplyDialogView()
        val dialogInfo = DialogInfo(
            icon = DrawableValue(Res.drawable.ic_toolbar_info, tintColor = Color(0xFF2DB414)),
            title = StringValue(
                value = getString(Res.string.ai_reply_draft_title)
            ),
            content = StringValue(
                value = getString(Res.string.ai_reply_draft_summary)
            ),
            positiveButtonText = Res.string.ok,
            isDestructive = false,
            additionalView = additionalView
        )
        val action = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)

        // Any action other than Ok returns null without starting reply generation or the progress
        // indicator.
        val result: AiReply? = if (action == DialogUserAction.Ok) {
            // Written inside loadAction and read once loading returns; stays null if getAiReply
            // yields null.
            var aiReply: AiReply? = null
            progressComponent.loading(
                text = getString(Res.string.loading_create_ai_reply),
                loadAction = {
                    aiReply = additionalView.getAiReply(this@EmailActionController, itemId)
                }
            )
            aiReply
        } else {
            null
        }
        return result
    }

    /**
     * Posts a long-lived message toast whose Undo button carries the given undoAction.
     */
    private suspend fun undoToastMessage(message: String, undoAction: UndoAction) {
        val toastAction = ToastAction(
            actionText = getString(Res.string.undo),
            actionType = ToastActionType.Undo,
            uiAction = undoAction
        )
        appNotifyChangeManager.notifyMailToastMessage(
            ToastBarState(
                type = ToastBarType.Message,
                description = message,
                duration = ToastDuration.Long,
                action = toastAction
            )
        )
    }
}
