/*
 * Drives a pane that asks questions through OfficeOracleController and shows the results, exposing
 * the controller's events, query, running flag and expanded chunk indices as they are. If the pane
 * is created with a non-empty query, that question is asked at once. A source reference is handled
 * by finding the message by its internet message id in each account, then loading its conversation
 * from the unified inbox and opening it in a mail viewer window. Chunk sources appear in a dialog,
 * and the dialog handling comes from the delegated DefaultUserActionDialogComponent.
 */
package so.rework.app.ui.screens.vault

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.office_oracle_sources
import com.arkivanov.decompose.ComponentContext
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.OfficeVault
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.base.DefaultAppPaneComponent
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.vault.component.SourceListDialogView
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.MailViewerWindowArg

class DefaultOfficeOraclePaneComponent(
    componentContext: ComponentContext,
    private val appRouter: AppRouter,
    appPane: AppPane,
    toastComponent: ToastComponent,
    private val controller: OfficeOracleController,
    private val queryStr: String
) : DefaultAppPaneComponent(componentContext, appRouter, appPane, toastComponent),
    OfficeOraclePaneComponent,
    UserActionDialogComponent by DefaultUserActionDialogComponent() {
    private val _currentAccount = MutableStateFlow<Account?>(null)
    override val currentAccount: StateFlow<Account?> = _currentAccount.asStateFlow()
    /**
     * These are the controller's own flows, so the view reads the controller's state directly and
     * this class keeps no copy of it.
     */
    override val events: StateFlow<List<OfficeVault.Event>> = controller.events
    override val query: StateFlow<String> = controller.query
    override val isRunning: StateFlow<Boolean> = controller.isRunning

    /**
     * The repositories and context are taken from ServiceLocator once, when the component is
     * constructed.
     */
    private val messageRepository = ServiceLocator.messageRepository
    private val accountRepository = ServiceLocator.accountRepository
    private val conversationRepository = ServiceLocator.conversationRepository
    private val context = ServiceLocator.context
    override val expandChunks: StateFlow<Set<Int>> = controller.expandItems

    init {
        // Runs once per component instance, so the initial question is not asked again later; an
        // empty queryStr leaves the pane idle.
        coroutineScope.launch {
            if (queryStr.isNotEmpty()) {
                askQuestion(queryStr)
            }
        }
    }

    override fun askQuestion(queryText: String) {
        controller.askQuestion(queryText)
    }

    override fun stopQuestion() {
        controller.stopQuestion()
    }

    override fun expandOrCollapse(
        index: Int,
        expand: Boolean
    ) {
        controller.expandOrCollapse(index, expand)
    }

    override fun showEmail(messageId: String) {
        // The repository lookups run on Dispatchers.IO, and only the final router call switches
        // back to Main.
        coroutineScope.launch(Dispatchers.IO) {
            val accountIds = accountRepository.getAccountIds()
            var message: MessageEntity? = null
            // Accounts are searched in the order getAccountIds returns them, and the search stops
            // at the first match, so a message id found in two accounts resolves to the earlier
            // one.
            for (accountId in accountIds) {
                message = messageRepository.findMessageByInternetMessageId(context, accountId, messageId)
                if (message != null) {
                    break
                }
            }

            // If there are no accounts or no match, the method ends without any feedback to the
            // user.
            if (message == null) {
                return@launch
            }

            val messageOption = MessageOption()
            // Conversation mode is turned on and the lookup goes through the combined-account
            // all-inboxes virtual mailbox with Account.unifiedAccount, so messages from any
            // account resolve the same way.
            messageOption.useConversation = true
            val mailboxId = VirtualMailbox.getVirtualMailboxId(VirtualMailbox.COMBINED_ACCOUNT_ID, Folder.TYPE_ALL_INBOXES)
            val conversation: Conversation? = conversationRepository.getConversation(Account.unifiedAccount, message.id, mailboxId, messageOption)
            if (conversation == null) {
                return@launch
            }

            // The viewer is opened with the conversation's own account id, not the id of the
            // account where the message was found.
            val windowArg =
                MailViewerWindowArg(
                    accountId = conversation.accountId,
                    conversation = conversation,
                    messages = conversation.messages,
                    showFilter = false
                )
            withContext(Dispatchers.Main) { appRouter.showMailViewer(windowArg) }
        }
    }

    override fun showSourceList(chunks: List<OfficeVault.Chunk>) {
        // The dialog runs in its own coroutine, so showSourceList returns right away.
        coroutineScope.launch {
            // All given chunks are wrapped in one ChunkGroup whose two other fields are null, and
            // this component is handed to SourceListDialogView.
            showUserActionDialogAndWait(
                DialogInfo(
                    title = StringValue.Res(Res.string.office_oracle_sources),
                    // OxAlertDialog draws the additional view only inside the text slot.
                    text = StringValue.String(""),
                    negative = null,
                    additionalView = SourceListDialogView(OfficeVault.ChunkGroup(null, null, chunks), this@DefaultOfficeOraclePaneComponent),
                )
            )
        }
    }
}
