/*
 * Opens a dashboard item's email in a mail viewer window. The item id is parsed into an
 * AiDashboardId, its email is resolved as a conversation, and the viewer opens with the dashboard
 * thread-view preference.
 */
package so.rework.app.ui.screens.dashboard

import com.ninefolders.hd3.domain.dashboard.AiDashboardId
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import so.rework.app.ui.windows.MailViewerWindowArg

internal suspend fun DashboardWebViewComponent.showConversationViewer(itemId: String) {
  val dashboardId = AiDashboardId.create(itemId)
  val option = MessageOption().apply {
    useConversation = true
  }

  // The lookup is scoped to the combined-account all-inboxes mailbox under the unified account,
  // not to a per-account folder.
  val inbox = VirtualMailbox.getVirtualMailboxId(VirtualMailbox.COMBINED_ACCOUNT_ID, Folder.TYPE_ALL_INBOXES)
  val unifiedAccount = Account.unifiedAccount
  val email = dashboardId.emailId
  // When no conversation is found, nothing opens.
  val conversation = conversationRepository
      .getConversation(unifiedAccount, email, inbox, option) ?: return

  val useThread = preferenceRepository.getUseThreadViewInDashboard()

  val mailViewerWindowArg = MailViewerWindowArg(
    conversation.accountId,
    conversation,
    conversation.messages,
    useThread = useThread
  )

  appRouter.showMailViewer(mailViewerWindowArg)

}
