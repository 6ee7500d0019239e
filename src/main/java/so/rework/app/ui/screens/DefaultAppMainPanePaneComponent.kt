/*
 * Runs the main window's panes as a stack of pane configurations. Showing a pane by type brings an
 * existing entry of that type to the front, so components hidden behind it keep their state.
 * StateFlows started eagerly in a main-thread scope tied to this component's lifecycle derive the
 * account, the unread counts and the dock entries from the repositories. The show methods first
 * bring the target pane forward, then read the active instance and call into it.
 */
package so.rework.app.ui.screens

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_dashboard
import app.rendavan.desktop.desktop.generated.resources.app_chat
import app.rendavan.desktop.desktop.generated.resources.app_contacts
import app.rendavan.desktop.desktop.generated.resources.calendar
import app.rendavan.desktop.desktop.generated.resources.chat_thread
import app.rendavan.desktop.desktop.generated.resources.dock_people
import app.rendavan.desktop.desktop.generated.resources.email
import app.rendavan.desktop.desktop.generated.resources.mail
import app.rendavan.desktop.desktop.generated.resources.office_oracle_title
import app.rendavan.desktop.desktop.generated.resources.toolbar_ai_organize
import app.rendavan.desktop.desktop.generated.resources.toolbar_alarm
import app.rendavan.desktop.desktop.generated.resources.toolbar_oracle
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.bringToFront
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.entity.ChatItemEntity
import com.ninefolders.hd3.domain.manager.SyncError
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.model.ToastAction
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.mail.drawer.folderUnreadCount
import so.rework.app.data.manager.ErrorsManager
import so.rework.app.ui.screens.base.AppPaneComponent
import so.rework.app.ui.screens.base.DefaultErrorDialogComponent
import so.rework.app.ui.screens.base.DockItem
import so.rework.app.ui.screens.base.ErrorDialogComponent
import so.rework.app.ui.screens.base.component.DefaultErrorBehaviorComponent
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.DefaultToastComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.screens.calendar.CalendarPaneComponent
import so.rework.app.ui.screens.calendar.DefaultCalendarPaneComponent
import so.rework.app.ui.screens.chat.ChatPaneComponent
import so.rework.app.ui.screens.chat.DefaultChatPaneComponent
import so.rework.app.ui.screens.contacts.CompanyContactsPaneComponent
import so.rework.app.ui.screens.contacts.DefaultCompanyContactsPaneComponent
import so.rework.app.ui.screens.dashboard.DefaultDashboardPaneComponent
import so.rework.app.ui.screens.mail.DefaultMailPaneComponent
import so.rework.app.ui.screens.notices.NoticeComponent
import so.rework.app.ui.screens.vault.DefaultOfficeOraclePaneComponent
import so.rework.app.ui.screens.vault.OfficeOracleController
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.ComposeWindowArg

/**
 * The main panes of the main window: one pane open at a time, the account, the sync errors and
 * the unread counts of the navigation rail.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DefaultAppMainPanePaneComponent(
    componentContext: ComponentContext,
    private val appRouter: AppRouter,
    private val webViewEngine: WebViewEngine,
) : AppMainPanePaneComponent, ComponentContext by componentContext {
    /**
     * Main.immediate runs work on the UI thread without redispatching when it is already there.
     * SupervisorJob keeps one failed child from cancelling the others. The scope ends with this
     * component's lifecycle.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    // The mail pane shows its own toasts; the window shows those meant for the other panes.
    private val toasts = DefaultToastComponent(
        ServiceLocator.appChangeNotifier.mailToastMessage
            .filter { it.screen != null && it.screen?.pane != AppPane.MailPane }
            .map { it.state }
            .shareIn(scope, SharingStarted.Eagerly),
        scope,
    )

    /**
     * The same toast component is also passed to the dashboard and oracle panes.
     */
    override val toastBarState = toasts.toastBarState
    override fun onToastAction(action: ToastAction) = toasts.onToastAction(action)

    override val errorsManager: ErrorsManager = ServiceLocator.errorsManager
    /**
     * Starts true; onShowErrorOk turns it off only while the errors are cleared.
     */
    private val _showError = MutableStateFlow(true)
    override val showError: StateFlow<Boolean> = _showError.asStateFlow()

    /**
     * The first account stands for the window. With no accounts, and before the repository first
     * emits, the unified account is used.
     */
    override val account: StateFlow<Account> = ServiceLocator.accountRepository.accounts
        .map { accounts -> accounts.firstOrNull()?.toUiMapper() ?: Account.unifiedAccount }
        .stateIn(scope, SharingStarted.Eagerly, Account.unifiedAccount)

    override val notifyError: StateFlow<List<SyncError>> = ServiceLocator.appStateManager.notifySyncError
    override val noticeComponent = NoticeComponent(scope, account)

    // The store leaves Folder.unreadCount unset: the inboxes' unread mail is counted as the mail drawer counts it.
    override val mailUnreadCount: StateFlow<Int> = combine(
        ServiceLocator.accountRepository.accounts, ServiceLocator.folderRepository.folders,
        ServiceLocator.appChangeNotifier.mailChanged.onStart { emit(0) },
    ) { accounts, folders, _ ->
        accounts.map { it.toUiMapper() }.sumOf { account ->
            folders.filter { it.accountId == account.id && it.type == Folder.TYPE_INBOX }.sumOf { folderUnreadCount(account, it) }
        }
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * flatMapLatest drops the old per-account room flows whenever the account list changes. Each
     * room flow starts with a sync, and runCatching keeps a failed sync from ending the count.
     * combine waits for every account's rooms before the first sum. Example: rooms with 2 and 3
     * unread in one account and 1 in another give 6.
     */
    override val chatUnreadCount: StateFlow<Int> = ServiceLocator.accountRepository.accounts
        .flatMapLatest { accounts ->
            if (accounts.isEmpty()) flowOf(0)
            // The rooms are pulled at the start, not only when the chat pane is first opened.
            else combine(accounts.map { a -> ServiceLocator.chatRepository.rooms(a.id).onStart { runCatching { ServiceLocator.chatRepository.sync(a.id) } } }) { rooms ->
                rooms.sumOf { list -> list.sumOf { it.unreadCount } }
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * Only the mail and chat entries carry counts. The list is rebuilt whenever either count
     * changes and starts empty until the first combine.
     */
    override val dockItems: StateFlow<List<DockItem>> = combine(mailUnreadCount, chatUnreadCount) { mail, chat ->
        listOf(
            DockItem(AppPane.MailPane, Res.drawable.mail, Res.string.email, mail),
            DockItem(AppPane.ContactsPane, Res.drawable.dock_people, Res.string.app_contacts),
            DockItem(AppPane.CalendarPane, Res.drawable.toolbar_alarm, Res.string.calendar),
            DockItem(AppPane.DashboardPane, Res.drawable.toolbar_ai_organize, Res.string.ai_dashboard),
            DockItem(AppPane.ChatPane, Res.drawable.chat_thread, Res.string.app_chat, chat),
            DockItem(AppPane.OfficeOraclePane, Res.drawable.toolbar_oracle, Res.string.office_oracle_title),
        )
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * The error dialog slot is opened by onShowErrorDialog and closed by the dialog's own dismiss
     * callback or by the back button.
     */
    private val errorDialogNavigation = SlotNavigation<Unit>()
    override val errorDialogSlot: Value<ChildSlot<*, ErrorDialogComponent>> = childSlot(
        source = errorDialogNavigation,
        serializer = null,
        key = "errorDialog",
        handleBackButton = true,
    ) { _, _ -> DefaultErrorDialogComponent(notifyError) { errorDialogNavigation.dismiss() } }

    /**
     * Starts on the mail pane. There is no serializer, so panes are not restored, and back is not
     * handled, so panes change only through showPane and the show methods.
     */
    private val navigation = StackNavigation<AppPaneView>()
    override val panelSlot: Value<ChildStack<AppPaneView, AppPaneComponent>> = childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = AppPaneView.MailPane,
        handleBackButton = false,
        childFactory = ::pane,
    )

    /**
     * Creates a pane's component when its configuration is first pushed. The mail pane gets
     * showOfficeOracleNow so it can open the oracle pane, and the chat pane gets mailTo and
     * showContact.
     */
    private fun pane(config: AppPaneView, context: ComponentContext): AppPaneComponent = when (config) {
        AppPaneView.MailPane -> DefaultMailPaneComponent(context, appRouter, ::showOfficeOracleNow, webViewEngine)
        AppPaneView.ContactPane -> DefaultCompanyContactsPaneComponent(
            context, DefaultUserActionDialogComponent(), DefaultProgressBehaviorComponent(scope), DefaultErrorBehaviorComponent(),
        )
        is AppPaneView.CalendarPane -> DefaultCalendarPaneComponent(context, config.firstEventId)
        // The dashboard shares the window's toast component.
        AppPaneView.DashboardPane -> DefaultDashboardPaneComponent(context, appRouter, toasts, webViewEngine)
        AppPaneView.ChatPane -> DefaultChatPaneComponent(context, onSendMail = ::mailTo, onShowContact = ::showContact)
        is AppPaneView.OfficeOraclePane -> DefaultOfficeOraclePaneComponent(
            context, appRouter, AppPane.OfficeOraclePane, toasts, OfficeOracleController(context.coroutineScope()), config.queryStr,
        )
    }

    /**
     * The stack's current top. Right after a navigation call, this is the pane just brought
     * forward.
     */
    private fun active(): AppPaneComponent = panelSlot.value.active.instance

    override fun showPane(appPane: AppPane) {
        // An open entry of the pane's type is reused first, so an open calendar or oracle pane
        // comes back with its own arguments. Only when there is none is a default made: the
        // calendar with no first event, the oracle with no query.
        val current = panelSlot.value.items.map { it.configuration }
        navigation.bringToFront(
            current.firstOrNull { it.appPane == appPane } ?: when (appPane) {
                AppPane.MailPane -> AppPaneView.MailPane
                AppPane.ContactsPane -> AppPaneView.ContactPane
                AppPane.CalendarPane -> AppPaneView.CalendarPane(null)
                AppPane.DashboardPane -> AppPaneView.DashboardPane
                AppPane.ChatPane -> AppPaneView.ChatPane
                AppPane.OfficeOraclePane -> AppPaneView.OfficeOraclePane()
            }
        )
    }

    override suspend fun showOutbox(accountId: Long) {
        showPane(AppPane.MailPane)
        // With no outbox folder for the account, the mail pane stays on its current folder.
        val outbox = ServiceLocator.folderRepository.getFolderByType(accountId, Folder.TYPE_OUTBOX) ?: return
        (active() as? DefaultMailPaneComponent)?.openFolder(outbox)
    }

    override suspend fun showEvent(argument: so.rework.app.ui.model.EventId) {
        // A newly created calendar pane starts with no first event and is then told which event to
        // show.
        showPane(AppPane.CalendarPane)
        (active() as? CalendarPaneComponent)?.showEvent(argument)
    }

    override suspend fun showChat(argument: ChatItemEntity) {
        showPane(AppPane.ChatPane)
        // Looks only in the rooms already loaded, matching serverId to the chat item's roomId. If
        // no room matches, the pane opens with nothing selected.
        val chat = active() as? ChatPaneComponent ?: return
        chat.rooms.value.firstOrNull { it.serverId == argument.roomId }?.let(chat::selectRoom)
    }

    /**
     * The suspend override calls the plain version; the mail pane is given the non-suspending
     * reference.
     */
    override suspend fun showOfficeOracle(queryStr: String) = showOfficeOracleNow(queryStr)

    private fun showOfficeOracleNow(queryStr: String) {
        // Unlike showPane, this does not look for an open oracle pane by type. It brings forward
        // the configuration built for queryStr.
        navigation.bringToFront(AppPaneView.OfficeOraclePane(queryStr))
    }

    /** A new mail from the signed-in account to [address] (a chat member's card). */
    private fun mailTo(address: String) {
        // Sends from the current account's id, with the chat member's address as the only To
        // recipient and no display name.
        appRouter.showCompose(ComposeWindowArg(ComposeType.New, false, 0, account.value.id, to = listOf(Person(null, address))))
    }

    /** The contacts pane, searching for [address]. */
    private fun showContact(address: String) {
        // The query is set after the switch, so it reaches the pane whether it was just created or
        // already open.
        showPane(AppPane.ContactsPane)
        (active() as? CompanyContactsPaneComponent)?.onSearchQueryChange(address)
    }

    override fun onShowErrorOk() {
        // Hides errors while the manager is cleared, then shows the error view again for errors
        // reported later.
        _showError.value = false
        errorsManager.clear()
        _showError.value = true
    }

    override fun onShowSettings() {
        appRouter.showSettings()
    }

    override fun onShowErrorDialog() {
        // Opens the error dialog, which is built on notifyError's sync errors.
        errorDialogNavigation.activate(Unit)
    }
}
