package so.rework.app.data.controller

import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.manager.AppChangeNotifier
import com.ninefolders.hd3.domain.manager.FileManager
import com.ninefolders.hd3.domain.model.MessageArchiveOrJunkStatus
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.ninefolders.hd3.domain.repository.WorkspaceRepository
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.selection.ConversationSelectionSet
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.mail.MailStateStore
import so.rework.app.ui.windows.AppRouter

/**
 * Most callbacks and stores are nullable or default to no-ops, so one controller can serve screens
 * that provide only some of them.
 */
class EmailActionController(
    /**
     * The set of selected email conversations in the list pane.
     *
     * When empty, actions implicitly apply to [selection].
     * When non-empty, actions apply to all selected conversations.
     */
    private val conversationSelectionSet: ConversationSelectionSet,
    private val confirmDialogComponent: UserActionDialogComponent,
    private val progressComponent: ProgressBehaviorComponent,
    private val appRouter: AppRouter? = null,
    /**
     * The message pane currently shown, if any.
     */
    private val selection: StateFlow<MessagePane>? = null,
    private val isSearchMode: () -> Boolean,
    private val screenType: ScreenType,
    private val isConversation: Boolean = true,
    private val refreshSync: (suspend () -> Unit)? = null,
    private val stateStore: MailStateStore? = null,
    private val messageStateStore: DeleteEmailStateStore? = null,
    private val aiStateStore: AiStateStore? = null,
    private val onShowArchiveOrJunkStatus: ((accountId: Int, messageArchiveOrJunkStatus: MessageArchiveOrJunkStatus) -> Unit)? = null,
    private val onDismissParentWindow: (suspend () -> Unit)? = null,
    private val onMove: ((conversationIds: List<ConversationItemId>, isCopy: Boolean) -> Unit)? = null,
    private val onCategory: (suspend (accountId: Long, conversationIds: List<ConversationItemId>, parentCategoryId: Boolean, removeAllCategories: Boolean) -> Unit)? = null,
    private val onClearSelection: (() -> Unit)? = null,
    private val onNextEmail: suspend (ConversationItemId) -> Unit = { cid -> },
    private val onPreviousEmail: suspend (ConversationItemId) -> Unit = { cid -> },
) {
    // Repositories come from ServiceLocator when the controller is built, not through the
    // constructor, so callers cannot pass different ones per instance.
    private val accountRepository: AccountRepository = ServiceLocator.getAccountRepository()
    private val conversationRepository: ConversationRepository = ServiceLocator.getConversationRepository()
    private val appNotifyChangeManager: AppChangeNotifier = ServiceLocator.getAppChangeNotifier()
    private val messageRepository: MessageRepository = ServiceLocator.getMessageRepository()
    private val aiIntelligenceController: AiIntelligenceController = ServiceLocator.getAiIntelligenceController()
    private val preferenceRepository: PreferenceRepository = ServiceLocator.getPreferenceRepository()
    private val workspaceRepository: WorkspaceRepository = ServiceLocator.getWorkspaceRepository()
    private val fileManager: FileManager = ServiceLocator.getFileManager()

    // Resolves which conversations an action targets. A non-empty selection set always wins over
    // the open pane. With neither, the list is empty and there is nothing to act on.
    private fun collectionMessageIds(): List<ConversationItemId> {
        return if (conversationSelectionSet.isEmpty()) {
            // selection is optional, so a controller built without it acts only on the selection
            // set.
            val messagePane = selection?.value
            // Only a Details pane names a conversation, and then exactly one. Any other pane kind
            // gives an empty list.
            if (messagePane is MessagePane.Details) {
                listOf(messagePane.conversation.id)
            } else {
                emptyList()
            }
        } else {
            // Order follows values() of the selection set, and ids are not deduplicated here.
            conversationSelectionSet.values().map { it.id }
        }
    }

    companion object {}
}
