/*
 * Drives the contacts pane: the selected tab and folder, the list shown for that folder, the
 * editor slot, the detail panel and the syncing of personal contacts. Selecting a folder stores it
 * in currentFolder, clears the detail and activates the list slot. The slot's factory then builds
 * a personal list, an organization chart or a customer list. The drawer shares currentFolder, the
 * selected tab and the per-account folder list, while the query, syncing and editable flows are
 * handed to the lists and toolbars, which watch them directly. Event bus notifications are applied
 * through onEvent for as long as the pane's scope lives.
 */
package so.rework.app.ui.screens.contacts

import cafe.adriel.broker.GlobalBroker
import com.ninefolders.hd3.domain.mapper.toUiMapper
import so.rework.app.ui.screens.base.AppPaneComponent
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.ContactRepository
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.screens.base.component.ErrorBehaviorComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.contacts.details.ContactDetailComponent
import so.rework.app.ui.screens.contacts.details.DefaultContactDetailComponent
import so.rework.app.ui.screens.contacts.drawer.DefaultNavigationCompanyDrawerComponent
import so.rework.app.ui.screens.contacts.drawer.NavigationCompanyDrawerComponent
import so.rework.app.ui.screens.contacts.editor.ContactEditorComponent
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.ContactListComponent
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactItem
import so.rework.app.ui.screens.contacts.list.customer.DefaultCustomerContactListComponent
import so.rework.app.ui.screens.contacts.list.organization.OrganizationChartListComponent
import so.rework.app.ui.screens.contacts.list.personal.DefaultPersonalContactListComponent
import so.rework.app.ui.screens.contacts.toolbar.ContactPaneActions
import so.rework.app.ui.screens.contacts.toolbar.ContactsTabType
import so.rework.app.ui.screens.contacts.toolbar.DefaultContactToolbarComponent

/** The contacts pane: drawer, toolbar, the selected folder's list and the contact detail. */
interface CompanyContactsPaneComponent : AppPaneComponent {
    val searchState: StateFlow<SearchState?>
    val drawerComponent: NavigationCompanyDrawerComponent
    val detailComponent: ContactDetailComponent
    val listSlot: Value<ChildSlot<*, ContactListComponent>>
    val editorSlot: Value<ChildSlot<*, ContactEditorComponent>>

    fun onSearchQueryChange(query: String)
}

/**
 * Builds the pane over the repositories of [ServiceLocator]. At start it opens the company tab's
 * "all contacts" folder and syncs the personal contacts of every account set to sync them automatically.
 */
class DefaultCompanyContactsPaneComponent(
    componentContext: ComponentContext,
    private val dialogs: UserActionDialogComponent,
    private val progress: ProgressBehaviorComponent,
    private val errors: ErrorBehaviorComponent,
    val accountRepository: AccountRepository = ServiceLocator.accountRepository,
    private val contactRepository: ContactRepository = ServiceLocator.contactRepository,
    private val customerContactRepository: CustomerContactRepository = ServiceLocator.customerContactRepository,
    private val organizationRepository: OrganizationRepository = ServiceLocator.organizationRepository,
) : CompanyContactsPaneComponent, ComponentContext by componentContext, ContactPaneActions {
    /**
     * Lifecycle-bound scope that hosts every collector and sync started by the pane.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    /**
     * The first account from the repository, or null when there is none; collected eagerly, so the
     * value is kept from construction on.
     */
    override val currentAccount: StateFlow<Account?> = accountRepository.accounts
        .map { it.firstOrNull()?.toUiMapper() }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Starts as a contact search with default values; onSearchQueryChange replaces it on each
     * edit.
     */
    private val _searchState = MutableStateFlow<SearchState?>(SearchState.ContactSearchState())
    override val searchState: StateFlow<SearchState?> = _searchState.asStateFlow()
    /**
     * Shared with every list component, so a new query reaches the current list without recreating
     * it.
     */
    private val query = MutableStateFlow("")

    private val _selectedTab = MutableStateFlow(ContactsTabType.Company)
    override val selectedTab: StateFlow<ContactsTabType> = _selectedTab.asStateFlow()
    /**
     * Null when the personal tab has no folder to open.
     */
    private val currentFolder = MutableStateFlow<NavigationFolder?>(null)

    /** Each account's contact folders as the drawer shows them. */
    internal val _personalContactFolders = MutableStateFlow<List<ContactAccountFolder>>(emptyList())
    /**
     * True while a sync runs; handed to personal lists so they can show it.
     */
    private val syncing = MutableStateFlow(false)

    /**
     * Checked once at construction. A failure counts as not editable, and the value stays false
     * until the check returns.
     */
    private val editable: StateFlow<Boolean> = flow { emit(runCatching { customerContactRepository.isEditable() }.getOrDefault(false)) }
        .stateIn(scope, SharingStarted.Eagerly, false)

    override val detailComponent: ContactDetailComponent = DefaultContactDetailComponent()
    /**
     * The drawer gets selectFolder as its callback, so a click in the drawer follows the same path
     * as a selection made here.
     */
    override val drawerComponent: NavigationCompanyDrawerComponent =
        DefaultNavigationCompanyDrawerComponent(customerContactRepository, currentFolder, selectedTab, _personalContactFolders, ::selectFolder)

    private val listNavigation = SlotNavigation<NavigationFolder>()
    /**
     * Holds one list at a time. Activating a new folder replaces the previous child along with its
     * scope. With no serializer the slot is not saved for restoring, and it leaves the back button
     * to others.
     */
    override val listSlot: Value<ChildSlot<*, ContactListComponent>> = childSlot(
        source = listNavigation, serializer = null, key = "list", handleBackButton = false, childFactory = ::createList,
    )

    private data class EditorConfig(val folder: NavigationFolder, val contact: Contact?)
    private val editorNavigation = SlotNavigation<EditorConfig>()
    /**
     * The editor takes the back button, so back closes it. After a save, onShowContact puts the
     * contact in the detail panel.
     */
    override val editorSlot: Value<ChildSlot<*, ContactEditorComponent>> = childSlot(
        source = editorNavigation, serializer = null, key = "editor", handleBackButton = true,
    ) { config, context ->
        ContactEditorComponent(
            config.folder, config.contact, context.coroutineScope(Dispatchers.Main.immediate), customerContactRepository, contactRepository,
            onClose = { editorNavigation.dismiss() }, onShowContact = { showDetail(CustomerContactItem(it)) },
        )
    }

    init {
        // Rebuilt on every change to accounts or folders. Expanded state and sync flag carry over
        // by account key. A new account starts expanded, with its sync flag read from its
        // settings. Example: a second account added later keeps the first one collapsed if it was.
        combine(accountRepository.accounts, contactRepository.contactFolders) { accounts, folders ->
            val old = _personalContactFolders.value.associateBy { it.accountKey }
            accounts.map { account ->
                ContactAccountFolder(
                    accountKey = account.id,
                    accountEmailAddress = account.emailAddress,
                    isExpanded = old[account.id]?.isExpanded ?: true,
                    contactFolders = folders.filter { it.accountId == account.id }.map { PersonalContactFolder(it.id, it.accountId, it.name, it.count) },
                    sync = old[account.id]?.sync ?: ServiceLocator.preferenceRepository.getAccountSettings(account.id).contactSyncAutomatically,
                )
            }
        }.onEach { _personalContactFolders.value = it }.launchIn(scope)
        // Each account whose contacts sync automatically, synced when it appears or its setting turns on.
        _personalContactFolders.map { list -> list.filter { it.sync }.mapNotNull { it.accountKey } }.distinctUntilChanged()
            .onEach { ids -> ids.forEach { syncAccount(it) } }.launchIn(scope)
        // onEvent is suspending and runs inside onEach, so events are handled one after another.
        GlobalBroker.subscribe<EventNotification>().onEach { onEvent(it) }.launchIn(scope)
        // The pane opens on the company tab's "all contacts" folder.
        selectFolder(CompanyContactFolderWithLabel(CompanyContactFolderItem.AllContacts))
    }

    /**
     * A failure is only logged; the user sees no error.
     */
    private fun syncAccount(accountId: Long) {
        scope.launch {
            syncing.value = true
            try {
                contactRepository.syncAccount(accountId)
            } catch (e: Exception) {
                LogTimber.w("Contacts sync of account %d failed: %s", accountId, e.message)
            } finally {
                syncing.value = false
            }
        }
    }

    /**
     * Any folder that is not personal must be a CompanyContactFolderWithLabel, or the cast below
     * throws.
     */
    private fun createList(folder: NavigationFolder, context: ComponentContext): ContactListComponent {
        val childScope = context.coroutineScope(Dispatchers.Main.immediate)
        // Each list builds its toolbar through this factory, on the list's own child scope, so the
        // toolbar ends with the list.
        val toolbar = { f: NavigationFolder ->
            DefaultContactToolbarComponent(f, childScope, this, customerContactRepository, contactRepository, editable, dialogs, progress, errors)
        }
        return when {
            folder is PersonalContactFolder ->
                DefaultPersonalContactListComponent(folder, childScope, contactRepository, query, syncing, { toolbar(folder) }, dialogs)
            (folder as CompanyContactFolderWithLabel).companyContactFolder == CompanyContactFolderItem.OrganizationChart ->
                OrganizationChartListComponent(childScope, organizationRepository, query) { toolbar(folder) }
            else -> DefaultCustomerContactListComponent(folder, childScope, customerContactRepository, query, editable, { toolbar(folder) }) { editContact(it) }
        }
    }

    /**
     * Null when the slot is empty, for example on a personal tab with no folders.
     */
    private fun currentList(): ContactListComponent? = listSlot.value.child?.instance

    /** Opens [folder]'s list; a group root only toggles in the drawer and opens nothing. */
    fun selectFolder(folder: NavigationFolder) {
        // A root folder leaves both the current folder and the list as they are.
        if (folder is CompanyContactFolderWithLabel && folder.isRootFolder()) return
        currentFolder.value = folder
        // The detail is cleared first, so it never shows a contact from the folder being left.
        detailComponent.show(null)
        listNavigation.activate(folder)
    }

    override fun onSelectTab(tab: ContactsTabType) {
        _selectedTab.value = tab
        when (tab) {
            ContactsTabType.Company -> selectFolder(CompanyContactFolderWithLabel(CompanyContactFolderItem.AllContacts))
            // Opens the first folder across all accounts in drawer order; with none, the current
            // folder is cleared and the list slot emptied.
            ContactsTabType.Personal -> _personalContactFolders.value.flatMap { it.contactFolders }.firstOrNull()?.let { selectFolder(it) }
                ?: run { currentFolder.value = null; listNavigation.dismiss() }
        }
    }

    override fun onSearchQueryChange(query: String) {
        this.query.value = query
        // Example: "  " stores the query but leaves the search inactive, since it is blank.
        _searchState.value = SearchState.ContactSearchState(query, activate = query.isNotBlank())
    }

    private fun editContact(contact: Contact) {
        // Does nothing when no folder is selected.
        currentFolder.value?.let { openEditor(it, contact) }
    }

    /**
     * A null contact opens the editor for a new contact in folder.
     */
    override fun openEditor(folder: NavigationFolder, contact: Contact?) = editorNavigation.activate(EditorConfig(folder, contact))

    /** Syncs one personal folder of [account] now (the toolbar's "Sync now"). */
    suspend fun requestFolderSync(account: Account, folderId: Long) {
        // Errors reach the caller, while finally still resets the flag.
        syncing.value = true
        try {
            contactRepository.syncFolder(account.id, folderId)
        } finally {
            syncing.value = false
        }
    }

    override suspend fun syncFolder(folder: PersonalContactFolder) = RequestSyncForFolder(folder, this, folder.id).invoke()

    /**
     * Only a customer list reacts; other lists ignore the change.
     */
    override fun onListChanged(state: EventNotification.RefreshState, index: Int) {
        (currentList() as? DefaultCustomerContactListComponent)?.onListChanged(state, index)
    }

    /**
     * Returns -1 when the current list is not a customer list.
     */
    override fun indexOf(serverId: String): Int = (currentList() as? DefaultCustomerContactListComponent)?.indexOf(serverId) ?: -1

    override fun showDetail(item: ContactItem?) = detailComponent.show(item)

    /** Applies an event of the event bus to the pane. */
    suspend fun onEvent(event: EventNotification) {
        // Only these two event types change the pane; every other event is ignored.
        when (event) {
            is EventNotification.UpdateSyncAutomatically -> UpdateContactFolders(this, event).invoke()
            is EventNotification.SyncFailed -> WatchSyncFailed().invoke(event)
            else -> Unit
        }
    }
}
