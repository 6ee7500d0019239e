package so.rework.app.ui.screens.mail.list

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.value.Value
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageFilterOption
import com.ninefolders.hd3.domain.model.virtual.SyncStateStatus
import com.rework.foundation.model.ai.AiFeedBack
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.ListPosition
import so.rework.app.ui.model.LoadMoreStatus
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.SelectionType
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.UiState
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.category.CategoryDialogComponent
import so.rework.app.ui.screens.mail.MailStateStore
import so.rework.app.ui.screens.mail.detail.selection.MailSelectionComponent
import so.rework.app.ui.screens.mail.folder.MoveDialogComponent

/** Where the list jumps on a scroll command: its first row, or its last. */
enum class ScrollDirection { Up, Down }

/**
 * The list's loading state: [reachedEndItems] once every row is shown; [searchMode] while it shows
 * search results.
 */
data class SyncState(
    val searchMode: Boolean = false,
    val reachedEndItems: Boolean = true,
    val status: SyncStateStatus = SyncStateStatus.Idle,
    val loadMoreStatus: SyncStateStatus = SyncStateStatus.Idle,
)

/** The conversation list of one folder (or of the search results). */
interface MailListComponent : UserActionDialogComponent, ProgressBehaviorComponent {
    val currentAccount: StateFlow<Account>
    val currentFolder: StateFlow<Folder>
    val selectedFocusedInbox: StateFlow<FocusedInbox>
    val focusedInboxItems: StateFlow<List<FocusedInbox>>
    val unreadTabs: StateFlow<List<FocusedInbox>>
    val viewConversations: StateFlow<ImmutableList<ConversationViewData>>
    val uiState: StateFlow<UiState>
    val selection: StateFlow<MessagePane>
    val isMultiSelectMode: StateFlow<ToggleState>
    val syncState: StateFlow<SyncState>
    val expandViewId: StateFlow<ConversationItemId?>
    val moveToPosition: StateFlow<ListPosition?>
    val selectionCount: StateFlow<Int>
    val stateStore: MailStateStore
    val readingPane: StateFlow<ReadingPane>
    val showExtraction: StateFlow<AiExtractionConfig>
    val dialogCategoryPicker: Value<ChildSlot<*, CategoryDialogComponent>>
    val accounts: StateFlow<List<Account>>
    val useAiSummary: StateFlow<Boolean>
    val useOfficeOracle: () -> Boolean
    val scrollMoveState: Flow<ScrollDirection>
    val showAi: Boolean
    val multiSelectionComponent: MailSelectionComponent
    val showMultiSelectionComponentView: StateFlow<Boolean>
    val messageFilterOptions: StateFlow<Set<MessageFilterOption>>
    val moveDialogComponent: MoveDialogComponent

    fun setAllSelected(selected: Boolean)
    fun setFocusedInboxItem(item: FocusedInbox)
    fun setFilter(option: MessageFilterOption, on: Boolean)
    fun searchOfficeOracle()
    suspend fun onLoadMore()
    suspend fun onBottomReached(force: Boolean): LoadMoreStatus
    fun updatePagingState(firstVisibleIndex: Int, scrollOffset: Int)
    fun trackListScroll(index: Int, delta: Int, total: Int)
    fun onClickConversation(index: Int, item: ConversationViewData)
    suspend fun onConversationSelected(item: ConversationViewData)
    fun onSentOptions(index: Int, item: ConversationViewData)
    fun onFlagOptions(index: Int, item: ConversationViewData)
    suspend fun onDelete(index: Int, item: ConversationViewData)
    fun onToggleStar(id: ConversationItemId, isStarred: Boolean)
    fun onShowAttachmentDialog(uiModel: ConversationViewData, intent: Any?)
    fun onShowActiveSheetDialog(item: ConversationViewData)
    fun onShowMeetingDialog(messageId: Long, intent: Any?)
    suspend fun onSetRead(messageId: Long, read: Boolean)
    fun showCategoryDialog(item: ConversationViewData)
    suspend fun onManualSync(auto: Boolean)
    fun clearManualSyncState()
    fun onMultiSelection(index: Int, item: ConversationViewData, type: SelectionType)
    fun isContextMenuReadStatus(item: ConversationViewData): Boolean
    fun openViewer(item: ConversationViewData)
    fun onToggleCheckState(item: ConversationViewData)
    fun onContextMenuAction(action: EmailToolbarAction, id: ConversationItemId?)
    fun checkIncludeSelectionSet(id: ConversationItemId): Boolean
    fun onUpdateExpandViewId(id: ConversationItemId?)
    fun onSendFeedback(rawId: Long, feedBack: AiFeedBack)
    fun enableAiMenu(item: ConversationViewData): AiMenu
    fun enableAiForceMenu(): Boolean
    fun supportJunkReport(item: ConversationViewData): Boolean
    fun onSelectedAccounts(): List<Account>
    fun getAccountColor(accountId: Long): Int
    fun isCombinedMessage(): Boolean
}
