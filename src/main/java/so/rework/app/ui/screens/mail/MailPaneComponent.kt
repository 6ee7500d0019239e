/*
 * Declares the mail pane's contract and its default implementation, which builds a Decompose slot
 * for the folder drawer and a stack that holds the conversation list, with at most one thread
 * detail pushed above it. A folder picked in the drawer goes to openFolder, which resets search
 * and toasts and replaces the whole stack with a new list config. A selection in the list goes to
 * openDetail, which loads the conversation in a coroutine and pushes or swaps the detail config.
 * The current folder and account sit in two state flows shared with the drawer, while
 * MailStateStore carries the search state to the list, the drawer and the detail. Keyboard
 * shortcuts act on the list child found in the stack, so they do nothing while no list exists.
 */
package so.rework.app.ui.screens.mail

import so.rework.app.ui.screens.base.AppPaneComponent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.pop
import com.arkivanov.decompose.router.stack.push
import com.arkivanov.decompose.router.stack.replaceAll
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.ClearToastType
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.data.manager.AppError
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.ProgressDialogState
import so.rework.app.ui.model.SearchState
import com.ninefolders.hd3.domain.model.ToastAction
import so.rework.app.ui.model.globalfocus.FocusObserver
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.base.component.DefaultToastComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.ErrorBehaviorComponent
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.mail.detail.threads.DefaultThreadDetailComponent
import so.rework.app.ui.screens.mail.drawer.DefaultNavigationMailDrawerComponent
import so.rework.app.ui.screens.mail.drawer.NavigationMailDrawerComponent
import so.rework.app.ui.screens.mail.list.DefaultMailListComponent
import so.rework.app.ui.windows.AppRouter

/** The mail pane: the folder drawer, the conversation list and the thread detail, with its dialogs, toasts and shortcuts. */
interface MailPaneComponent : AppPaneComponent, UserActionDialogComponent, ErrorBehaviorComponent, ToastComponent {
    /**
     * Holds at most one drawer child; it is activated once in init, and this class never dismisses
     * it.
     */
    val drawerSlot: Value<ChildSlot<*, NavigationMailDrawerComponent>>
    /** The list, and on top of it the open thread detail. */
    val children: Value<ChildStack<*, Any>>
    /**
     * The pane-level progress state; in the default implementation it stays Done.
     */
    val progressDialog: StateFlow<ProgressDialogState>
    /**
     * Asks the UI to clear the toasts it shows; the default implementation emits All on a folder
     * change and on a search.
     */
    val clearToastState: Flow<ClearToastType>
    /**
     * The saved split position; the default implementation reads it from the settings file on
     * every access, falling back to 0.4.
     */
    val initialPositionPercentage: Float
    val readingPane: StateFlow<ReadingPane>
    /**
     * Null while the search bar is blank; otherwise it holds the typed text and whether the search
     * has been run.
     */
    val searchState: StateFlow<SearchState?>
    /**
     * Tracks which field has focus, so that keys typed into a search field are not taken as
     * shortcuts.
     */
    val focusObserver: FocusObserver

    /**
     * Cancels the list's loading; with no list present it does nothing.
     */
    fun onCancel()
    /**
     * Suspends because a shortcut may start work such as a sync; a null event is ignored.
     */
    suspend fun onShortcutKeyEvent(keyEvent: KeyEvent?)
    /**
     * Returns true for the key-up of a key that has a shortcut in the pane.
     */
    fun isPreventConsumeKeyEvent(keyEvent: KeyEvent): Boolean
    /**
     * Stores the split position so the next initialPositionPercentage read returns it.
     */
    fun updateHorizontalPaneWeight(weight: Float)
    /**
     * Changes the layout at once and also stores it as the user's preference.
     */
    fun setReadingPane(pane: ReadingPane)
    fun onSearchQueryChange(query: String)
    fun onSearch()
}

/**
 * Builds the pane over [ServiceLocator]: it opens the first account's inbox (all inboxes with
 * several accounts), shows the mail toasts of the mail pane and remembers the list/detail split.
 * [onSearchOfficeOracle] opens Office Oracle with a search's words (the main shell's pane switch).
 */
class DefaultMailPaneComponent(
    componentContext: ComponentContext,
    private val appRouter: AppRouter? = null,
    private val onSearchOfficeOracle: (String) -> Unit = {},
    private val webViewEngine: WebViewEngine? = null,
) : MailPaneComponent, ComponentContext by componentContext,
    UserActionDialogComponent by DefaultUserActionDialogComponent() {
    // Essenty's lifecycle-bound scope: it is cancelled when this component is destroyed, and
    // Main.immediate runs a launch at once when the caller is already on the main thread.
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    // Passed to each list that create builds; the drawer and the detail read the same search state
    // through searchState.
    private val stateStore = MailStateStore()
    // Passed only to the list.
    private val aiStateStore = AiStateStore()
    // A JSON file in the data directory whose "split" key holds the split position.
    private val settings = com.ninefolders.hd3.data.store.JsonFile(java.io.File(ServiceLocator.dataDir, "mail-pane.json"))
    // Provided to the composition through LocalFocusObserver by mailPaneContent; typing() reads
    // it.
    override val focusObserver = FocusObserver()

    // The reading pane is the mail settings' "Reading pane position"; a change there reaches the pane through mailChanged.
    private val _readingPane = MutableStateFlow(ServiceLocator.preferenceRepository.readingPane)
    // Passed to every list and detail child, so a layout change reaches them without rebuilding
    // the stack.
    override val readingPane: StateFlow<ReadingPane> = _readingPane.asStateFlow()
    // A getter rather than a stored value, so a split written after construction is returned on
    // the next read.
    override val initialPositionPercentage: Float get() = settings.read { it.optDouble("split", 0.4).toFloat() }
    override val searchState: StateFlow<SearchState?> = stateStore.searchState
    // The raw search bar text, kept apart from searchState because onSearch trims it and
    // openFolder clears it.
    private val query = MutableStateFlow("")

    // Written by initialList and openFolder and handed to the drawer as a mutable flow; openDetail
    // falls back to it when the list reports no folder.
    private val _currentFolder = MutableStateFlow<Folder?>(null)
    private val _currentAccount = MutableStateFlow<Account?>(null)
    // Set together with the folder; init checks it to decide whether a new account list rebuilds
    // the view.
    override val currentAccount: StateFlow<Account?> = _currentAccount.asStateFlow()

    // Keeps messages that name no screen or name the mail pane. Eagerly starts collecting at
    // construction, and with no replay a subscriber only sees messages sent after it subscribes.
    override val toastBarState: SharedFlow<ToastBarState> = ServiceLocator.appChangeNotifier.mailToastMessage
        .filter { it.screen == null || it.screen?.pane == AppPane.MailPane }
        .map { it.state }
        .shareIn(scope, SharingStarted.Eagerly)
    // Toast actions are delegated to this helper, which works on the same filtered flow.
    private val toasts = DefaultToastComponent(toastBarState, scope)
    override fun onToastAction(action: ToastAction) = toasts.onToastAction(action)
    // With no collector an emission is dropped. A slow collector can have up to four pending
    // clears; after that tryEmit returns false and the clear is lost.
    private val _clearToastState = MutableSharedFlow<ClearToastType>(extraBufferCapacity = 4)
    override val clearToastState: Flow<ClearToastType> = _clearToastState.asSharedFlow()

    // The error dialog shows the errorsManager's single shared error, so errors reported elsewhere
    // to that manager appear here too.
    override val errorDialog: StateFlow<AppError?> = ServiceLocator.errorsManager.error
    override fun showError(error: AppError) = ServiceLocator.errorsManager.report(error)
    override fun closeError() = ServiceLocator.errorsManager.clear()

    // Carries only Unit, because there is just one kind of drawer.
    private val drawerNavigation = SlotNavigation<Unit>()
    // With a null serializer the slot is not saved across recreation, and the back button never
    // closes the drawer. The drawer gets openFolder for folder clicks and a callback that moves a
    // dragged conversation through the list.
    override val drawerSlot: Value<ChildSlot<*, NavigationMailDrawerComponent>> = childSlot(
        source = drawerNavigation, serializer = null, key = "drawer", handleBackButton = false,
    ) { _, context ->
        DefaultNavigationMailDrawerComponent(context, _currentFolder, searchState, ::openFolder) { folder, conversation ->
            list()?.moveToFolder(folder, conversation)
        }
    }

    // Navigation configs carry live domain objects and are never serialized, because both
    // navigators pass a null serializer.
    private sealed interface Config {
        data class List(val folder: Folder, val account: Account) : Config
        /**
         * Keeps the list row it was opened from, so neighbour can find that row's position in the
         * list.
         */
        data class Detail(val conversation: Conversation, val item: ConversationViewData, val folder: Folder) : Config
    }

    // Its stack always has one List config at the bottom; a Detail config may sit above it.
    private val navigation = StackNavigation<Config>()
    // initialStack calls initialList, which also sets the current folder and account. The back
    // button is handled here, so back pops an open detail.
    override val children: Value<ChildStack<*, Any>> = childStack(
        source = navigation, serializer = null, initialStack = { listOf(initialList()) }, key = "mail", handleBackButton = true,
    ) { config, context -> create(config, context) }

    // Order in init: the drawer is activated first; then every mailChanged event re-reads the
    // reading-pane preference; then, only if there are no accounts at start, the account list is
    // watched for the rest of the component's life.
    init {
        drawerNavigation.activate(Unit)
        scope.launch { ServiceLocator.appChangeNotifier.mailChanged.collect { _readingPane.value = ServiceLocator.preferenceRepository.readingPane } }
        // The watcher runs while the current account is null or combined. Example: the pane starts
        // with zero accounts and shows all inboxes; when the first account arrives, initialList
        // sees one account and replaces the stack with that account's inbox.
        if (ServiceLocator.accountRepository.accounts.value.isEmpty()) {
            // No account yet: the empty list of all inboxes shows until the first one is added.
            ServiceLocator.accountRepository.accounts.let { flow ->
                scope.launch { flow.collect { if (it.isNotEmpty() && _currentAccount.value?.isCombinedAccount() != false) navigation.replaceAll(initialList()) } }
            }
        }
    }

    // With exactly one account it uses that account's inbox, or builds an inbox folder from the
    // virtual mailbox id when none is found. With zero or several accounts it shows all inboxes
    // under the unified account; for example, three accounts give size 3, which is not 1, so all
    // inboxes are shown.
    private fun initialList(): Config.List {
        val accounts = ServiceLocator.accountRepository.accounts.value.map { it.toUiMapper() }
        val folder = when {
            accounts.size != 1 -> Folder(VirtualMailbox.getVirtualMailboxId(VirtualMailbox.COMBINED_ACCOUNT_ID, Folder.TYPE_ALL_INBOXES),
                VirtualMailbox.COMBINED_ACCOUNT_ID, null, null, Folder.TYPE_ALL_INBOXES)
            else -> ServiceLocator.folderRepository.getFolderByType(accounts[0].id, Folder.TYPE_INBOX)
                ?: Folder(VirtualMailbox.getVirtualMailboxId(accounts[0].id, Folder.TYPE_INBOX), accounts[0].id, null, null, Folder.TYPE_INBOX)
        }
        val account = if (accounts.size != 1) Account.unifiedAccount else accounts[0]
        _currentFolder.value = folder
        _currentAccount.value = account
        return Config.List(folder, account)
    }

    // Builds the child for a config. A detail reuses the injected web engine or creates a new one
    // for each detail. It gets the search words only while a mail search is active, and it has
    // next and previous flows that track the list's rows. Next and previous move the list's
    // selection, and compose opens a new mail from the thread's account to the given address.
    private fun create(config: Config, context: ComponentContext): Any = when (config) {
        is Config.List -> DefaultMailListComponent(
            context, config.folder, config.account, stateStore, readingPane, appRouter, aiStateStore,
            onOpenDetail = ::openDetail, onSearchOfficeOracle = onSearchOfficeOracle,
        )
        is Config.Detail -> DefaultThreadDetailComponent(
            context, webViewEngine ?: WebViewEngine(), config.conversation, config.folder, readingPane,
            searchKeyword = (searchState.value as? SearchState.MailSearchState)?.takeIf { it.activate }?.query,
            isNextMessageEnabled = neighbour(config.item, 1, context), isPreviousMessageEnabled = neighbour(config.item, -1, context),
            onNext = { list()?.scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToNextItem) },
            onPrevious = { list()?.scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToPreviousItem) },
            onBack = { closeDetail() },
            onSendMail = { appRouter?.showCompose(so.rework.app.ui.windows.ComposeWindowArg(com.ninefolders.hd3.domain.model.ComposeType.New,
                false, -1L, config.conversation.accountId, to = listOf(com.ninefolders.hd3.domain.model.virtual.Person(null, it)))) },
            onMenuAction = { list()?.onContextMenuAction(it, null) },
        )
    }

    /** Whether the list has a row [step] rows from [item], as the toolbar's arrows move; kept while [context] lives. */
    private fun neighbour(item: ConversationViewData, step: Int, context: ComponentContext): StateFlow<Boolean> =
        list()?.viewConversations?.map { rows -> rows.getOrNull(rows.indexOfFirst { it.id == item.id } + step) != null }
            ?.stateIn(context.coroutineScope(Dispatchers.Main.immediate), SharingStarted.Eagerly, false) ?: MutableStateFlow(false)

    // Searches every stack item, not just the active one, because the list stays under an open
    // detail; returns null when the stack holds no list.
    private fun list(): DefaultMailListComponent? =
        children.value.items.firstNotNullOfOrNull { it.instance as? DefaultMailListComponent }

    /** Opens [folder] of its account (the combined account for a folder of all accounts). */
    fun openFolder(folder: Folder) {
        // A folder of the combined account opens under the unified account; a folder whose account
        // is not found opens nothing and changes no state.
        val account = if (folder.isCombinedAccount()) Account.unifiedAccount
        else ServiceLocator.accountRepository.getAccount(folder.accountId)?.toUiMapper() ?: return
        // Folder and account are set before the stack is replaced, so the drawer and the new list
        // see the same folder.
        _currentFolder.value = folder
        _currentAccount.value = account
        stateStore.updateSearchState(null)
        query.value = ""
        _clearToastState.tryEmit(ClearToastType.All)
        // replaceAll also drops any open detail.
        navigation.replaceAll(Config.List(folder, account))
    }

    /** The selection opens [item]'s thread in the detail slot (null closes it). */
    private fun openDetail(item: ConversationViewData?) {
        // Posted: the list may clear its selection while the pane is still being built.
        if (item == null) return scope.launch(Dispatchers.Main) { closeDetail() }.let {}
        // Prefers the folder the list reports, then the pane's own; with neither, nothing opens.
        val folder = list()?.currentFolder?.value ?: _currentFolder.value ?: return
        // The repository lookups suspend inside the pane's scope and are cancelled if the pane is
        // destroyed.
        scope.launch {
            // A row whose account is not found opens no detail.
            val account = ServiceLocator.accountRepository.getAccount(item.accountId)?.toUiMapper() ?: return@launch
            // A Child item is loaded without conversation grouping; every other item type loads
            // its whole thread.
            val option = MessageOption().apply { useConversation = item.id.itemType != com.ninefolders.hd3.domain.model.virtual.ConversationItemType.Child }
            // When the grouped lookup finds nothing, a single-item lookup by raw id is tried; if
            // both fail, no detail opens.
            val conversation = ServiceLocator.conversationRepository.getConversation(account, item.id.rawId, item.mailboxId, option)
                ?: ServiceLocator.conversationRepository.getSingleConversation(item.id.rawId) ?: return@launch
            val config = Config.Detail(conversation, item, folder)
            // When a detail is already on top, the new one is pushed in pop's completion callback,
            // so the stack never holds two details.
            if (children.value.active.configuration is Config.Detail) {
                navigation.pop { navigation.push(config) }
            } else {
                navigation.push(config)
            }
        }
    }

    private fun closeDetail() {
        // Pops only when a detail is on top, so the list at the bottom is never removed.
        if (children.value.active.configuration is Config.Detail) navigation.pop()
    }

    // A fixed flow that this class never changes.
    override val progressDialog: StateFlow<ProgressDialogState> = MutableStateFlow(ProgressDialogState.Done)
    override fun onCancel() {
        list()?.cancelLoading()
    }

    override fun updateHorizontalPaneWeight(weight: Float) {
        // Saved as a double under "split", the key initialPositionPercentage reads.
        settings.write { it.put("split", weight.toDouble()) }
    }

    override fun setReadingPane(pane: ReadingPane) {
        // The flow is set first so the UI changes at once; the stored preference is also what the
        // mailChanged handler reads back later.
        _readingPane.value = pane
        ServiceLocator.preferenceRepository.readingPane = pane
    }

    // Typing updates the text but never runs a search.
    override fun onSearchQueryChange(query: String) {
        this.query.value = query
        // A blank query clears the search. Otherwise the previous search option is kept and the
        // state is marked inactive; for example, typing "abc" after an active search with option O
        // gives MailSearchState("abc", O, false), so the detail stops passing a search keyword.
        if (query.isBlank()) stateStore.updateSearchState(null)
        else stateStore.updateSearchState(SearchState.MailSearchState(query, (stateStore.searchState.value as? SearchState.MailSearchState)?.searchOption, activate = false))
    }

    /** Runs the typed search over every folder of the open account. */
    override fun onSearch() {
        // Whitespace-only text is ignored, because the trimmed string is empty.
        val words = query.value.trim()
        if (words.isEmpty()) return
        _clearToastState.tryEmit(ClearToastType.All)
        // Closing the detail first leaves the list showing the new results.
        closeDetail()
        // Starts from a fresh search option and drops any option kept while typing.
        stateStore.updateSearchState(SearchState.MailSearchState(words, so.rework.app.ui.model.MailSearchOption(null), activate = true))
    }

    /** The pane's shortcut for a key-down (null when the key has none). */
    private fun shortcutOf(e: KeyEvent): (DefaultMailListComponent.() -> Unit)? {
        // Meta counts as Ctrl, so the Command key works on macOS.
        val ctrl = e.isCtrlPressed || e.isMetaPressed
        // Order matters: Ctrl+Shift+R is checked before Ctrl+R, or Reply All could never match;
        // Delete, Home, End, the arrows, Page Up, Page Down, F5 and Escape need no modifier.
        return when {
            e.key == Key.Delete -> { { onMenuAction(EmailToolbarId.Delete.toAction()) } }
            ctrl && e.isShiftPressed && e.key == Key.R -> { { onMenuAction(EmailToolbarId.ReplyAll.toAction()) } }
            ctrl && e.key == Key.R -> { { onMenuAction(EmailToolbarId.Reply.toAction()) } }
            ctrl && e.key == Key.Q -> { { onMenuAction(EmailToolbarId.MarkAsRead.toAction()) } }
            ctrl && e.key == Key.U -> { { onMenuAction(EmailToolbarId.MarkAsUnRead.toAction()) } }
            ctrl && e.key == Key.A -> { { setAllSelected(true) } }
            e.key == Key.MoveHome -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToTop) } }
            e.key == Key.MoveEnd -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToBottom) } }
            e.key == Key.DirectionDown -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToNextItem) } }
            e.key == Key.DirectionUp -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToPreviousItem) } }
            e.key == Key.PageDown -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToNextPage) } }
            e.key == Key.PageUp -> { { scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToPreviousPage) } }
            e.key == Key.F5 -> { { scope.launch { onManualSync(false) } } }
            e.key == Key.Escape -> { { setAllSelected(false) } }
            else -> null
        }
    }

    /** Keys typed into the search fields are theirs, not shortcuts. */
    private fun typing() = focusObserver.currentlyFocusedId.let { it == FocusedId.SearchBar || it == FocusedId.SearchDetailBar }

    override suspend fun onShortcutKeyEvent(keyEvent: KeyEvent?) {
        // Only key-down events count, and nothing happens while a search field has focus.
        if (keyEvent == null || keyEvent.type != KeyEventType.KeyDown || typing()) return
        val action = shortcutOf(keyEvent) ?: return
        // The action runs on the list as its receiver; with no list the key does nothing.
        list()?.action()
    }

    /** The pane acts on a shortcut's key-down; its key-up is consumed here. */
    override fun isPreventConsumeKeyEvent(keyEvent: KeyEvent): Boolean =
        keyEvent.type == KeyEventType.KeyUp && !typing() && shortcutOf(keyEvent) != null
}
