/*
 * Backs the mail list pane. DefaultMailListComponent holds the current folder, filters,
 * focused-inbox tab and search as state flows, and reloads the whole conversation list through
 * InvalidateListTask under a mutex. It exposes a paged, check-stamped view of that list by
 * combining the loaded rows with a row limit and a selection counter. SearchParams describes an
 * active search, and EmailIdStore and EmailStateStore are synchronized per-folder stores that the
 * list load can consult. Row, menu and dialog actions go to a lazily built EmailActionController,
 * and opening a row sets the selection flow and calls onOpenDetail.
 */
package so.rework.app.ui.screens.mail.list

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageType
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageFilterOption
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.model.virtual.SyncStateStatus
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.CategoryRepository
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.rework.foundation.model.ai.AiExtraction
import com.rework.foundation.model.ai.AiFeedBack
import com.rework.foundation.model.ai.AiLoading
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import so.rework.app.data.ServiceLocator
import so.rework.app.data.controller.DelayRefresher
import so.rework.app.data.controller.EmailActionController
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.CheckState
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.ListPosition
import so.rework.app.ui.model.LoadMoreStatus
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.SelectionType
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.UiState
import so.rework.app.ui.model.selection.ConversationSelectionSet
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.category.CategoryDialogComponent
import so.rework.app.ui.screens.mail.MailStateStore
import so.rework.app.ui.screens.mail.detail.selection.MailSelectionComponent
import so.rework.app.ui.screens.mail.folder.MoveDialogComponent
import so.rework.app.ui.screens.mail.list.component.Section
import so.rework.app.ui.windows.AppRouter

/** A search of the list: [query] (offset 0 is its first page) in mailboxes of type [mailboxType]. */
class SearchParams(val query: String, val offset: Int = 0, val mailboxType: Int = Folder.TYPE_SEARCH, private val keepFilter: Boolean = false) {
    /**
     * keepFilter can only be read through this accessor; the SearchParams that applySearch builds
     * always keep the default false.
     */
    fun hasKeepFilter(): Boolean = keepFilter
}

/** Ids a filtered list keeps showing until it is loaded anew (mail read in "Unread" stays there). */
class EmailIdStore {
    /**
     * Each put replaces the whole list under its key rather than merging. The component keys
     * entries by idStoreType, which is the folder id.
     */
    private val ids = HashMap<Long, List<Long>>()

    @Synchronized fun get(type: Long): List<Long> = ids[type].orEmpty()
    @Synchronized fun put(list: List<Long>, type: Long) { ids[type] = list }
    /**
     * applySearch, setFocusedInboxItem and setFilter call this before they reload, so a changed
     * list starts with no kept ids.
     */
    @Synchronized fun clear() = ids.clear()
}

/** Conversations taken out of a list (dropped onto another folder) before the store shows the move. */
class EmailStateStore {
    /**
     * Maps a folder id to the raw ids hidden in it; hide only adds entries, and clear removes them
     * all at once.
     */
    private val hidden = HashMap<Long, MutableSet<Long>>()

    /**
     * A search list never hides rows: whenever searchParams is set, this returns false even for a
     * hidden id. Example: after hide(7, [42]), get(folder 7, null, 42) is true but get(folder 7,
     * params, 42) is false.
     */
    @Synchronized fun get(folder: Folder, searchParams: SearchParams?, rawId: Long): Boolean =
        searchParams == null && rawId in hidden[folder.id].orEmpty()

    /**
     * Creates the folder's set on first use; repeated hides accumulate, and a duplicate id is kept
     * only once.
     */
    @Synchronized fun hide(folderId: Long, rawIds: Collection<Long>) { hidden.getOrPut(folderId) { mutableSetOf() } += rawIds }
    @Synchronized fun clear() = hidden.clear()
}

/**
 * The conversation list of [folder] in [account] (the combined account for all accounts). It loads
 * through InvalidateListTask whenever the folder, its filters, the focused-inbox tab, the search or
 * the account's mail changes, shows [pageSize] more rows at a time, keeps the checked rows and
 * tells [onOpenDetail] which conversation the detail slot shows (null: none). Every menu action
 * goes through an EmailActionController.
 */
class DefaultMailListComponent(
    componentContext: ComponentContext,
    folder: Folder,
    account: Account,
    override val stateStore: MailStateStore,
    override val readingPane: StateFlow<ReadingPane>,
    private val appRouter: AppRouter? = null,
    private val aiStateStore: AiStateStore = AiStateStore(),
    private val onOpenDetail: (ConversationViewData?) -> Unit = {},
    private val onSearchOfficeOracle: (String) -> Unit = {},
    private val pageSize: Int = 50,
    internal val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
    internal val conversationRepository: ConversationRepository = ServiceLocator.conversationRepository,
    internal val categoryRepository: CategoryRepository = ServiceLocator.categoryRepository,
    private val accountRepository: AccountRepository = ServiceLocator.accountRepository,
) : MailListComponent, ComponentContext by componentContext,
    UserActionDialogComponent by DefaultUserActionDialogComponent(),
    ProgressBehaviorComponent by DefaultProgressBehaviorComponent(componentContext.coroutineScope(Dispatchers.Main.immediate)) {

    /** The scroll commands of the keyboard (see handleScrollMove). */
    enum class ScrollMoveState { ScrollToTop, ScrollToBottom, ScrollToNextItem, ScrollToPreviousItem, ScrollToNextPage, ScrollToPreviousPage }

    // Main.immediate scope tied to the component's lifecycle: every launch below runs on the main
    // thread and is cancelled when the component is destroyed.
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    // The folder the component was built with; applySearch switches back to it when a search ends,
    // because during a search _currentFolder holds a synthetic search folder.
    private val realFolder = folder
    // Serializes refresh, so InvalidateListTask runs started by mail changes, searches, AI
    // updates, syncs and hides never overlap; later calls wait for the running one.
    private val refreshLock = Mutex()

    // Nothing in this class emits a new account, so the account stays fixed for the component's
    // life.
    override val currentAccount: StateFlow<Account> = MutableStateFlow(account)
    internal val account: Account get() = currentAccount.value
    internal val _currentFolder = MutableStateFlow(folder)
    override val currentFolder: StateFlow<Folder> = _currentFolder.asStateFlow()

    // Seeded with the repository's current value and started eagerly, so accounts.value is already
    // filled when ownAddress, createConversationViewData and getAccountColor read it.
    override val accounts: StateFlow<List<Account>> = accountRepository.accounts
        .map { list -> list.map { it.toUiMapper() } }
        .stateIn(scope, SharingStarted.Eagerly, accountRepository.accounts.value.map { it.toUiMapper() })

    internal val emailIdStore = EmailIdStore()
    internal val emailStateStore = EmailStateStore()
    // Keying EmailIdStore by folder id gives each folder its own kept-id list.
    internal fun idStoreType(folder: Folder): Long = folder.id
    internal val _messageFilterOptions = MutableStateFlow<Set<MessageFilterOption>>(emptySet())
    override val messageFilterOptions: StateFlow<Set<MessageFilterOption>> = _messageFilterOptions.asStateFlow()
    internal var keepCurrentConversationId: Long? = null
    internal var searchParams: SearchParams? = null
    internal var categories: List<Category> = emptyList()
    internal var conversations: List<Conversation> = emptyList()
    internal val conversationSelectionSet = ConversationSelectionSet()

    // Only a folder that is an inbox at construction gets the two tabs. Other folders get none,
    // which makes selectedFocusedInbox() return null.
    internal val _focusedInboxItems = MutableStateFlow(
        if (folder.isType(Folder.TYPE_INBOX)) listOf(FocusedInbox.InboxImportant, FocusedInbox.InboxOther) else emptyList()
    )
    override val focusedInboxItems: StateFlow<List<FocusedInbox>> = _focusedInboxItems.asStateFlow()
    private val _selectedFocusedInbox = MutableStateFlow(FocusedInbox.InboxImportant)
    override val selectedFocusedInbox: StateFlow<FocusedInbox> = _selectedFocusedInbox.asStateFlow()

    /** The focused-inbox tab the list loads: only an inbox with tabs has one. */
    internal fun selectedFocusedInbox(): FocusedInbox? =
        if (_currentFolder.value.isInbox && _focusedInboxItems.value.isNotEmpty()) _selectedFocusedInbox.value else null

    internal val _unreadTabs = MutableStateFlow<List<FocusedInbox>>(emptyList())
    override val unreadTabs: StateFlow<List<FocusedInbox>> = _unreadTabs.asStateFlow()

    /** Which tabs hold unread mail, checked a moment after the list changed. */
    internal val delayUnreadInboxChecker = DelayRefresher(scope) {
        // For each tab, runs an unread-only query with that tab as focusInboxOption and keeps the
        // tab if any message comes back; with no tabs the result is empty.
        _unreadTabs.value = _focusedInboxItems.value.filter { tab ->
            val option = MessageOption(filters = setOf(MessageFilterOption.Unread)).apply { focusInboxOption = tab }
            // Reads the account and the current folder when the check runs, so a folder change
            // made during the delay is taken into account.
            conversationRepository.getMessages(account, _currentFolder.value, option).isNotEmpty()
        }
    }

    internal val _viewConversations = MutableStateFlow<ImmutableList<ConversationViewData>>(persistentListOf())
    // Number of rows shown. It starts at pageSize, grows by pageSize in onBottomReached, and
    // reload resets it.
    private val limit = MutableStateFlow(pageSize)
    // Holds no meaning of its own: conversationSelectionSet is not observable, so checksChanged
    // and onConversationSelected bump this counter to make the derived flows recompute.
    private val checks = MutableStateFlow(0)
    // Cuts the loaded list to the limit, then stamps check states. Example with pageSize 50 and
    // 120 loaded rows: 50 rows show, then 100, then all 120.
    override val viewConversations: StateFlow<ImmutableList<ConversationViewData>> =
        combine(_viewConversations, limit, checks) { list, n, _ -> list.take(n).map(::withChecks).toImmutableList() }
            .stateIn(scope, SharingStarted.Eagerly, persistentListOf())

    private val _uiState = MutableStateFlow(UiState.Init)
    override val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    private val _selection = MutableStateFlow<MessagePane>(MessagePane.List)
    override val selection: StateFlow<MessagePane> = _selection.asStateFlow()
    // Each bump of checks is mapped to the set's current size; the counter's own value is ignored.
    override val selectionCount: StateFlow<Int> = checks.map { conversationSelectionSet.size() }.stateIn(scope, SharingStarted.Eagerly, 0)
    // Off when nothing is checked, On when every shown row's id is in the set, and Indeterminate
    // otherwise. A checked child row alone does not count as its parent being in the set.
    override val isMultiSelectMode: StateFlow<ToggleState> = combine(viewConversations, checks) { list, _ ->
        when {
            conversationSelectionSet.isEmpty() -> ToggleState.Off
            list.all { conversationSelectionSet.contains(it.id) } -> ToggleState.On
            else -> ToggleState.Indeterminate
        }
    }.stateIn(scope, SharingStarted.Eagerly, ToggleState.Off)
    override val showMultiSelectionComponentView: StateFlow<Boolean> =
        selectionCount.map { it > 0 }.stateIn(scope, SharingStarted.Eagerly, false)

    private val syncStatus = MutableStateFlow(SyncStateStatus.Idle)
    // reachedEndItems turns true once the limit covers every loaded row, for example 50 loaded
    // with a limit of 50. searchMode reads the plain searchParams var, so it only updates when one
    // of the three flows emits.
    override val syncState: StateFlow<SyncState> = combine(_viewConversations, limit, syncStatus) { all, n, status ->
        SyncState(searchMode = searchParams != null, reachedEndItems = all.size <= n, status = status)
    }.stateIn(scope, SharingStarted.Eagerly, SyncState())

    private val _expandViewId = MutableStateFlow<ConversationItemId?>(null)
    override val expandViewId: StateFlow<ConversationItemId?> = _expandViewId.asStateFlow()
    // A one-shot scroll request: reload sets MoveToTop, and updatePagingState clears it once the
    // list reports its position.
    private val _moveToPosition = MutableStateFlow<ListPosition?>(null)
    override val moveToPosition: StateFlow<ListPosition?> = _moveToPosition.asStateFlow()
    // Read from preferences once at construction; nothing here updates it afterwards.
    override val showExtraction: StateFlow<AiExtractionConfig> = MutableStateFlow(preferenceRepository.getAiExtractionConfig())
    // Read from preferences on every access, whereas useAiSummary copies this value only once at
    // construction.
    override val showAi: Boolean get() = preferenceRepository.getUseAi() == true
    override val useAiSummary: StateFlow<Boolean> = MutableStateFlow(showAi)
    override val useOfficeOracle: () -> Boolean = { stateStore.isSearchMode && showAi }
    // There is no replay, so a scroll emitted while nobody collects is lost. The one-slot buffer
    // lets tryEmit succeed while a collector is still handling the previous scroll; a further emit
    // then fails.
    private val _scrollMoveState = MutableSharedFlow<ScrollDirection>(extraBufferCapacity = 1)
    override val scrollMoveState = _scrollMoveState.asSharedFlow()

    // Slot configuration: the account whose categories are listed, the rows involved, and whether
    // the request came from the multiple selection.
    private data class CategoryRequest(val accountId: Long, val ids: List<ConversationItemId>, val onSelection: Boolean)
    private val categoryNavigation = SlotNavigation<CategoryRequest>()
    // With a null serializer the slot's state is not saved, so an open picker is not restored. The
    // back button closes it.
    override val dialogCategoryPicker: Value<ChildSlot<*, CategoryDialogComponent>> = childSlot(
        source = categoryNavigation, serializer = null, key = "categoryPicker", handleBackButton = true,
    ) { request, _ ->
        val current = request.ids.flatMap { conversationRepository.getMessage(it.rawId)?.categoryIds.orEmpty() }.toSet()
        // The preselected categories are the union of every involved message's categoryIds; a raw
        // id whose message is not found adds nothing.
        CategoryDialogComponent(
            categoryRepository.getCategoriesByAccountId(request.accountId).map { it.toUiMapper() }, current,
            onApply = { chosen ->
                categoryNavigation.dismiss()
                scope.launch {
                    // From the selection, the id is null so the controller acts on the checked
                    // rows. Otherwise the single row is used, and several ids without the
                    // selection flag also give null.
                    val id = if (request.onSelection) null else request.ids.singleOrNull()
                    // Reads the current folder at apply time, not when the picker opened.
                    controller.onMenuAction(_currentFolder.value, EmailToolbarAction(EmailToolbarId.UpdateLabels, chosen), id)
                }
            },
            onDismiss = { categoryNavigation.dismiss() },
        )
    }

    // A confirmed move goes straight to the controller with the ids and clear-selection flag the
    // request carries.
    override val moveDialogComponent = MoveDialogComponent { request, target ->
        controller.moveToMessages(request.currentFolderId, target, request.ids, request.clearSelection)
    }

    // Bar shown over a multiple selection: its actions run as context-menu actions with no row id,
    // and closing it clears every check.
    override val multiSelectionComponent = MailSelectionComponent(selectionCount, onAction = { onContextMenuAction(it, null) }) {
        setAllSelected(false)
    }

    // Built on first use by an action or dialog. It receives this component's
    // conversationSelectionSet and selection flow, and this component serves as both its confirm
    // dialog and its progress behaviour.
    private val controller: EmailActionController by lazy {
        // isConversation is read from preferences once, when the controller is built. The next and
        // previous callbacks step one row from the given id through moveSelection.
        EmailActionController(
            conversationSelectionSet = conversationSelectionSet,
            confirmDialogComponent = this,
            progressComponent = this,
            appRouter = appRouter,
            selection = selection,
            isSearchMode = { stateStore.isSearchMode },
            screenType = ScreenType(AppPane.MailPane),
            isConversation = preferenceRepository.organizeByThread,
            refreshSync = { onManualSync(false) },
            stateStore = stateStore,
            messageStateStore = DeleteEmailStateStore(),
            aiStateStore = aiStateStore,
            onMove = { ids, clearSelection ->
                scope.launch { MoveDialogShower(this@DefaultMailListComponent, account, _currentFolder.value, ids, clearSelection, _currentFolder.value.id)() }
            },
            onCategory = { accountId, ids, _, onSelection -> categoryNavigation.activate(CategoryRequest(accountId, ids, onSelection)) },
            onClearSelection = { setAllSelected(false) },
            onNextEmail = { moveSelection(it, 1) },
            onPreviousEmail = { moveSelection(it, -1) },
        )
    }

    // Feedback per raw id, kept only in memory for this component; createConversationViewData
    // copies it into each row.
    private val feedback = HashMap<Long, AiFeedBack>()

    init {
        // A mail change reloads the list when it belongs to this account, or to any account when
        // this is the combined account.
        ServiceLocator.appChangeNotifier.mailChanged
            .onEach { id -> if (account.isCombinedAccount() || id == account.id) refresh() }
            .launchIn(scope)
        // Every search state goes through applySearch. A state with no usable search passes
        // through without effect unless a search was running.
        stateStore.searchState.onEach { applySearch(it as? SearchState.MailSearchState) }.launchIn(scope)
        // Any change to AI progress, summaries or extractions calls refresh with withRefresh
        // false; createConversationViewData reads these values into each row.
        combine(aiStateStore.progress, aiStateStore.summaries, aiStateStore.extractions) { _, _, _ -> }.onEach { refresh(withRefresh = false) }.launchIn(scope)
        // First load. The mutex orders it with any refresh the collectors above start at the same
        // moment.
        scope.launch { refresh() }
    }

    /** Reloads the list (or, without [withRefresh], only drops rows hidden since). */
    internal suspend fun refresh(withRefresh: Boolean = true, showFirstDetail: Boolean = false) = refreshLock.withLock {
        // The task receives the component itself, so it works on the internal state above; the
        // lock keeps two runs from overlapping.
        InvalidateListTask(withRefresh, this, showFirstDetail)()
        // Only the first finished refresh moves the state out of Init; after that, onManualSync
        // sets the state.
        if (_uiState.value == UiState.Init) _uiState.value = UiState.Idle
    }

    private fun reload(showFirstDetail: Boolean = false) {
        // A new load starts from the first page and asks the list to scroll to the top.
        limit.value = pageSize
        _moveToPosition.value = ListPosition.MoveToTop
        scope.launch { refresh(showFirstDetail = showFirstDetail) }
    }

    private fun applySearch(state: SearchState.MailSearchState?) {
        // A search counts only when it is activated and its query has non-blank text. Example:
        // activate true with a query of spaces ends any running search.
        val active = state != null && state.activate && state.query.isNotBlank()
        // No search was active and none starts, so a repeated inactive state causes no reload.
        if (!active && searchParams == null) return
        // Each active state starts a fresh SearchParams at offset 0, even when the query is
        // unchanged.
        searchParams = if (active) SearchParams(state!!.query) else null
        _currentFolder.value = if (active) {
            // A synthetic search-type folder under the current account. It uses the id of the
            // search option's folder, or -1 when there is none.
            Folder(state!!.searchOption?.folder?.id ?: -1, account.id, null, null, Folder.TYPE_SEARCH)
        } else {
            realFolder
        }
        // Checks and kept ids of the old list do not apply to the new one; a search that starts
        // opens its first result in the detail slot.
        setAllSelected(false)
        emailIdStore.clear()
        reload(showFirstDetail = active)
    }

    /** Opens the conversation [step] rows after (or before) [id]. */
    private fun moveSelection(id: ConversationItemId, step: Int) {
        val list = viewConversations.value
        // Matches the row itself or one of its expanded child rows, so a child id steps from its
        // parent's row.
        val index = list.indexOfFirst { it.id == id || it.messages.any { m -> m.id == id } }
        // An id not in the list gives index -1, so a step of 1 opens the first row and a step of
        // -1 does nothing. A step past the last row does nothing.
        list.getOrNull(index + step)?.let { next -> scope.launch { onConversationSelected(next) } }
    }

    /** Opens the next conversation when the shown one left the list; with [showNext], the first one. */
    internal fun showNextDetailViewIfNeed(old: List<Conversation>, new: List<Conversation>, showNext: Boolean) {
        val shown = (_selection.value as? MessagePane.Details)?.conversation
        when {
            // showNext comes first: the first new row opens whether or not anything was shown.
            showNext && new.isNotEmpty() -> scope.launch { onConversationSelected(createConversationViewData(new.first())) }
            shown == null -> {}
            // The shown conversation is gone when no new row has its conversationId together with
            // its accountId.
            new.none { it.id.conversationId == shown.id.conversationId && it.accountId == shown.accountId } -> {
                // Opens whatever now sits at the old position, with -1 treated as 0, else the last
                // row. Example: shown at old index 3 and 2 new rows, so row 1 opens; an empty list
                // clears the detail instead.
                val index = old.indexOfFirst { it.id.conversationId == shown.id.conversationId }.coerceAtLeast(0)
                val next = new.getOrNull(index) ?: new.lastOrNull()
                if (next != null) scope.launch { onConversationSelected(createConversationViewData(next)) } else onConversationClear()
            }
        }
    }

    // Back to the list pane; onOpenDetail(null) tells the owner that no conversation is shown.
    internal fun onConversationClear() {
        _selection.value = MessagePane.List
        onOpenDetail(null)
    }

    // Null for an unknown account; then createConversationViewData replaces no sender with null.
    private fun ownAddress(accountId: Long) = accounts.value.firstOrNull { it.id == accountId }?.emailAddress

    // The component's own account uses the cached categories; any other account is read from the
    // repository on every call. Only categories whose id is in ids are kept.
    private fun categoriesOf(accountId: Long, ids: Collection<Long>): List<Category> =
        (if (accountId == account.id) categories else categoryRepository.getCategoriesByAccountId(accountId).map { it.toUiMapper() })
            .filter { it.id in ids }

    // Today's mail shows only the time, mail from earlier this year shows month and day, and older
    // mail shows the full date, all in the default time zone.
    private fun formatDate(time: Long): String {
        val date = DateTime(time)
        val now = DateTime.now()
        val pattern = when {
            date.toLocalDate() == now.toLocalDate() -> "HH:mm"
            date.year == now.year -> "MMM d"
            else -> "yyyy-MM-dd"
        }
        return DateTimeFormat.forPattern(pattern).print(date)
    }

    /** The row of [conversation], with [section] as its header; an expandable thread lists its messages. */
    internal fun createConversationViewData(conversation: Conversation, section: Section? = null): ConversationViewData {
        val own = ownAddress(conversation.accountId)
        val protocol = accounts.value.firstOrNull { it.id == conversation.accountId }?.protocolType
        // Any protocol other than gmail or imap, including an account that is not found, is
        // treated as Exchange.
        val type = when (protocol) { "gmail" -> MessageType.Gmail; "imap" -> MessageType.Imap; else -> MessageType.Exchange }
        val folder = _currentFolder.value
        // The first message of ms supplies the subject, snippet, sender and date, so ms must not
        // be empty or first() throws. A row is read only if every message is read; flagged,
        // important and attachment marks show if any message has them. Senders from the own
        // address become null.
        fun row(rawId: Long, itemType: ConversationItemType, ms: List<com.ninefolders.hd3.domain.entity.MessageEntity>): ConversationViewData {
            val latest = ms.first()
            val progress = aiStateStore.progress.value[rawId].orEmpty()
            return ConversationViewData(
                id = ConversationItemId(rawId, conversation.accountId, itemType, conversation.id.conversationId),
                accountId = conversation.accountId,
                mailboxId = conversation.mailboxId,
                subject = latest.subject,
                snippet = latest.snippet,
                displayPerson = Person(latest.fromName, latest.fromAddress.orEmpty()),
                senders = ms.map { m -> if (own != null && m.fromAddress.equals(own, ignoreCase = true)) null else m.fromName ?: m.fromAddress.orEmpty() },
                timestamp = latest.timestamp,
                formattedDate = formatDate(latest.timestamp),
                read = ms.all { it.read },
                flagged = ms.any { it.flagged },
                important = ms.any { it.important },
                priority = 1,
                showAttachmentIcon = ms.any { it.attachments.isNotEmpty() },
                isDraft = folder.isDraft(),
                messageType = type,
                categories = categoriesOf(conversation.accountId, latest.categoryIds),
                unifiedCategories = categoriesOf(conversation.accountId, ms.flatMap { it.categoryIds }.toSet()),
                unifiedNumMessages = ms.size,
                aiSummary = aiStateStore.summaries.value[rawId],
                aiProgress = progress,
                aiLoading = if (progress.isNotEmpty()) AiLoading.SummaryLoading else null,
                aiFeedback = feedback[rawId],
                aiLatestEmailStatus = ms.firstNotNullOfOrNull { aiStateStore.extractions.value[it.id] }?.let { AiExtraction.toStatus(it, emptyList()) },
                priorityFocusInbox = selectedFocusedInbox(),
                isCanDragAndDrop = !folder.isOutbox(),
            )
        }
        // The parent row uses the conversation's own id and all of its messages.
        val parent = row(conversation.id.rawId, conversation.id.itemType, conversation.messages)
        // Only a thread of more than one message gets child rows, each built from its single
        // message with item type Child.
        val children = if (conversation.messages.size > 1) {
            conversation.messages.map { row(it.id, ConversationItemType.Child, listOf(it)) }
        } else emptyList()
        return parent.copy(messages = children, sectionItem = section)
    }

    // Child states come straight from the set. A parent not itself checked shows
    // ChildIndeterminate when any child is checked; for example, a 3-message thread with one
    // checked child.
    private fun withChecks(item: ConversationViewData): ConversationViewData {
        val children = item.messages.map { it.copy(checked = if (conversationSelectionSet.contains(it.id)) CheckState.On else CheckState.Off) }
        val checked = when {
            conversationSelectionSet.contains(item.id) -> CheckState.On
            children.any { it.checked == CheckState.On } -> CheckState.ChildIndeterminate
            else -> CheckState.Off
        }
        return item.copy(checked = checked, messages = children)
    }

    // Bumps the counter so the derived flows recompute; checking a row while a conversation is
    // open also closes the detail pane.
    private fun checksChanged() {
        checks.value++
        if (!conversationSelectionSet.isEmpty() && _selection.value is MessagePane.Details) onConversationClear()
    }

    // Row index of the last plain open or single toggle, used as the start of a Shift range; null
    // when the opened row was not found.
    private var anchorIndex: Int? = null

    override fun setAllSelected(selected: Boolean) {
        // Select-all adds only the rows shown now, up to the limit, not the loaded rows beyond it.
        conversationSelectionSet.clear()
        if (selected) viewConversations.value.forEach { conversationSelectionSet.add(it) }
        checksChanged()
    }

    override fun setFocusedInboxItem(item: FocusedInbox) {
        // Kept ids belong to the old tab, so they are dropped before the reload.
        _selectedFocusedInbox.value = item
        emailIdStore.clear()
        reload()
    }

    override fun setFilter(option: MessageFilterOption, on: Boolean) {
        // Turning on a filter that is already on, or off one that is absent, leaves the set
        // unchanged but still reloads.
        _messageFilterOptions.value = if (on) _messageFilterOptions.value + option else _messageFilterOptions.value - option
        emailIdStore.clear()
        reload()
    }

    override fun searchOfficeOracle() {
        onSearchOfficeOracle(searchParams?.query.orEmpty())
    }

    override suspend fun onLoadMore() {
        onBottomReached(false)
    }

    // Example with pageSize 50: 120 loaded with limit 50 grows the limit to 100 and returns
    // AutoSync. Forced at limit 100, it grows to 150, covers all rows and returns ManualSync. At
    // 150 it returns RangeFiltered, or Unsupported in a search or virtual folder.
    override suspend fun onBottomReached(force: Boolean): LoadMoreStatus {
        val total = _viewConversations.value.size
        if (total <= limit.value) {
            return if (searchParams != null || _currentFolder.value.isVirtualFolder) LoadMoreStatus.Unsupported else LoadMoreStatus.RangeFiltered
        }
        limit.value += pageSize
        // A forced load that showed the last stored rows offers to fetch older mail from the server.
        return if (force && total <= limit.value && !_currentFolder.value.isVirtualFolder) LoadMoreStatus.ManualSync else LoadMoreStatus.AutoSync
    }

    // The scroll position is not stored; a report only clears a pending moveToPosition, so that
    // request runs once.
    override fun updatePagingState(firstVisibleIndex: Int, scrollOffset: Int) {
        _moveToPosition.value = null
    }

    override fun trackListScroll(index: Int, delta: Int, total: Int) {}

    override fun onClickConversation(index: Int, item: ConversationViewData) {
        scope.launch { onConversationSelected(item) }
    }

    /** Opens [item] in the detail slot; a plain open ends a multiple selection and anchors a later Shift range. */
    override suspend fun onConversationSelected(item: ConversationViewData) {
        // Finds the row, or the parent row of a child; -1 becomes null, so a later Shift range
        // falls back to the shown or clicked row.
        anchorIndex = viewConversations.value.indexOfFirst { it.id == item.id || it.messages.any { m -> m.id == item.id } }.takeIf { it >= 0 }
        // A plain open drops all checks. Unlike checksChanged, this does not clear the detail pane
        // it is about to set.
        if (!conversationSelectionSet.isEmpty()) {
            conversationSelectionSet.clear()
            checks.value++
        }
        _selection.value = MessagePane.Details(item)
        // Stores the conversation id of the opened row in this internal var.
        keepCurrentConversationId = item.id.conversationId
        onOpenDetail(item)
    }

    private fun act(id: EmailToolbarId, item: ConversationItemId?) = onContextMenuAction(id.toAction(), item)

    override fun onSentOptions(index: Int, item: ConversationViewData) = act(EmailToolbarId.SendAgain, item.id)
    // Flag and star both toggle follow-up: a flagged or starred row has it cleared, any other row
    // has it set.
    override fun onFlagOptions(index: Int, item: ConversationViewData) =
        act(if (item.flagged) EmailToolbarId.FollowClear else EmailToolbarId.FollowUp, item.id)
    override suspend fun onDelete(index: Int, item: ConversationViewData) {
        controller.onMenuAction(_currentFolder.value, EmailToolbarId.Delete.toAction(), item.id)
    }
    override fun onToggleStar(id: ConversationItemId, isStarred: Boolean) = act(if (isStarred) EmailToolbarId.FollowClear else EmailToolbarId.FollowUp, id)
    override fun onShowAttachmentDialog(uiModel: ConversationViewData, intent: Any?) = openViewer(uiModel)
    override fun onShowActiveSheetDialog(item: ConversationViewData) = openViewer(item)
    override fun onShowMeetingDialog(messageId: Long, intent: Any?) {
        // Only top-level rows are matched, so the raw id of a child message in an expanded thread
        // opens nothing.
        viewConversations.value.firstOrNull { it.id.rawId == messageId }?.let(::openViewer)
    }
    override suspend fun onSetRead(messageId: Long, read: Boolean) {
        // Searches parent rows and their child rows; an id that is not shown makes this return
        // without any action.
        val id = viewConversations.value.flatMap { listOf(it) + it.messages }.firstOrNull { it.id.rawId == messageId }?.id ?: return
        controller.onMenuAction(_currentFolder.value, (if (read) EmailToolbarId.MarkAsRead else EmailToolbarId.MarkAsUnRead).toAction(), id)
    }

    override fun showCategoryDialog(item: ConversationViewData) = act(EmailToolbarId.ShowLabels, item.id)

    // Syncs each account one after another (every account for the combined account), then reloads.
    // The finally block restores Idle even if a sync throws or the call is cancelled.
    override suspend fun onManualSync(auto: Boolean) {
        _uiState.value = UiState.Syncing
        syncStatus.value = SyncStateStatus.Loading
        try {
            val ids = if (account.isCombinedAccount()) accounts.value.map { it.id } else listOf(account.id)
            ids.forEach { ServiceLocator.syncManager.syncNow(it) }
            refresh()
        } finally {
            syncStatus.value = SyncStateStatus.Idle
            _uiState.value = UiState.Idle
        }
    }

    override fun clearManualSyncState() {
        syncStatus.value = SyncStateStatus.Idle
    }

    // Multiple replaces earlier checks with the range from the anchor (else the shown row, else
    // the clicked row) to the clicked row; for example anchor 2 and click 5 check rows 2 to 5.
    // Single toggles one row, first adding the shown conversation when nothing is checked, and
    // moves the anchor.
    override fun onMultiSelection(index: Int, item: ConversationViewData, type: SelectionType) {
        val list = viewConversations.value
        val shown = (_selection.value as? MessagePane.Details)?.conversation
        when (type) {
            SelectionType.Multiple -> {
                val from = anchorIndex ?: list.indexOfFirst { it.id == shown?.id }.takeIf { it >= 0 } ?: index
                conversationSelectionSet.clear()
                (minOf(from, index)..maxOf(from, index)).mapNotNull { list.getOrNull(it) }.forEach { conversationSelectionSet.add(it) }
            }
            SelectionType.Single -> {
                if (conversationSelectionSet.isEmpty() && shown != null && shown.id != item.id) conversationSelectionSet.add(shown)
                if (conversationSelectionSet.contains(item.id)) conversationSelectionSet.remove(item.id) else conversationSelectionSet.add(item)
                anchorIndex = index
            }
        }
        checksChanged()
    }

    // For a checked row, the menu reflects the whole selection: true only if every checked row is
    // read.
    override fun isContextMenuReadStatus(item: ConversationViewData): Boolean =
        if (conversationSelectionSet.contains(item.id)) conversationSelectionSet.values().all { it.read } else item.read

    override fun openViewer(item: ConversationViewData) = act(EmailToolbarId.Open, item.id)

    override fun onToggleCheckState(item: ConversationViewData) {
        if (conversationSelectionSet.contains(item.id)) conversationSelectionSet.remove(item.id) else conversationSelectionSet.add(item)
        checksChanged()
    }

    override fun onContextMenuAction(action: EmailToolbarAction, id: ConversationItemId?) {
        scope.launch { controller.onMenuAction(_currentFolder.value, action, id) }
    }

    override fun checkIncludeSelectionSet(id: ConversationItemId): Boolean = conversationSelectionSet.contains(id)

    override fun onUpdateExpandViewId(id: ConversationItemId?) {
        _expandViewId.value = id
    }

    // Stored, then rows are rebuilt through refresh without withRefresh, so the feedback appears
    // on its row.
    override fun onSendFeedback(rawId: Long, feedBack: AiFeedBack) {
        feedback[rawId] = feedBack
        scope.launch { refresh(withRefresh = false) }
    }

    // The AI menu is offered only when AI is on and the row has no summary yet.
    override fun enableAiMenu(item: ConversationViewData): AiMenu = when {
        !showAi -> AiMenu.None
        item.hasAiSummary() -> AiMenu.None
        else -> AiMenu.SummaryAndOrganizeAndContact
    }

    override fun enableAiForceMenu(): Boolean = showAi

    // An account that is not found gives false.
    override fun supportJunkReport(item: ConversationViewData): Boolean = accountRepository.getAccount(item.accountId)?.isCompliance == true

    override fun onSelectedAccounts(): List<Account> {
        // Accounts of the checked rows, else the shown conversation's account, else none.
        val ids = conversationSelectionSet.values().map { it.accountId }.ifEmpty {
            listOfNotNull((_selection.value as? MessagePane.Details)?.conversation?.accountId)
        }.toSet()
        return accounts.value.filter { it.id in ids }
    }

    // 0 when the account is not in the list.
    override fun getAccountColor(accountId: Long): Int = accounts.value.firstOrNull { it.id == accountId }?.accountColor ?: 0

    override fun isCombinedMessage(): Boolean = _currentFolder.value.isCombinedAccount()

    /** The pane's scroll keys: top and bottom scroll the list, next and previous open the neighbour row. */
    fun scrollMove(state: ScrollMoveState) {
        // Item and page moves both step one row from the shown conversation. Next with nothing
        // shown opens the first row; previous with nothing shown does nothing.
        val shown = (_selection.value as? MessagePane.Details)?.conversation
        when (state) {
            // tryEmit's result is ignored, so a scroll that does not fit the buffer is simply
            // dropped.
            ScrollMoveState.ScrollToTop -> _scrollMoveState.tryEmit(ScrollDirection.Up)
            ScrollMoveState.ScrollToBottom -> _scrollMoveState.tryEmit(ScrollDirection.Down)
            ScrollMoveState.ScrollToNextItem, ScrollMoveState.ScrollToNextPage ->
                if (shown != null) moveSelection(shown.id, 1) else viewConversations.value.firstOrNull()?.let { scope.launch { onConversationSelected(it) } }
            ScrollMoveState.ScrollToPreviousItem, ScrollMoveState.ScrollToPreviousPage ->
                if (shown != null) moveSelection(shown.id, -1)
        }
    }

    /** Drops the rows of [rawIds] at once (they were dropped onto another folder). */
    fun hideConversations(rawIds: Collection<Long>) {
        // Recorded under the current folder's id; the refresh without withRefresh then takes the
        // rows out of the list.
        emailStateStore.hide(_currentFolder.value.id, rawIds)
        scope.launch { refresh(withRefresh = false) }
    }

    /** Moves [conversation] (null: the checked rows) dropped onto [target]; the rows leave the list at once. */
    suspend fun moveToFolder(target: Folder, conversation: ConversationViewData?) {
        val folder = _currentFolder.value
        // Dropping onto the same folder or onto a virtual folder does nothing.
        if (target.id == folder.id || target.isVirtualFolder) return
        val rows = conversation?.let { listOf(it) } ?: conversationSelectionSet.values().toList()
        // Moves never cross accounts: if any row belongs to an account other than the target's,
        // nothing is hidden or moved.
        if (rows.any { it.accountId != target.accountId }) return
        // Rows are hidden before the controller call, so they leave the list before the move
        // finishes.
        hideConversations(rows.map { it.id.rawId })
        // A null conversation passes through, leaving the controller to act on the checked rows.
        controller.moveToSelectedMessages(folder.id, target, conversation)
    }

    /** Runs a toolbar or shortcut action on the selection (or the shown conversation). */
    fun onMenuAction(action: EmailToolbarAction) = onContextMenuAction(action, null)
}
