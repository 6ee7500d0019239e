/*
 * Drives one contact folder's toolbar. It holds the single selection and the checked contacts,
 * derives the menu list from them, the folder type and the editable flag, and turns menu choices
 * into confirm dialogs and repository calls. Deletes take two steps: a show…Dialog call stores the
 * pending targets and asks for confirmation, then deleteContact consumes them. Each repository
 * action runs inside run, so a thrown exception becomes an error dialog. After a change, the pane
 * is told which row was affected through onListChanged.
 */
package so.rework.app.ui.screens.contacts.toolbar

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.confirm_delete_contact
import app.rendavan.desktop.desktop.generated.resources.confirm_delete_contacts
import app.rendavan.desktop.desktop.generated.resources.confirm_empty_contact_trash
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.empty_trash
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import com.ninefolders.hd3.domain.model.virtual.People
import com.ninefolders.hd3.domain.repository.ContactRepository
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.model.toolbar.ContactToolbarId
import so.rework.app.ui.model.toolbar.ContactToolbarViewData
import so.rework.app.ui.screens.base.component.ErrorBehaviorComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactItem
import so.rework.app.ui.screens.contacts.list.personal.PersonalContactItem

/** What a contacts toolbar asks of the pane it sits in. */
interface ContactPaneActions {
    /**
     * Read by getSelectTab and mapped to its ordinal for selectTab.
     */
    val selectedTab: StateFlow<ContactsTabType>
    fun onSelectTab(tab: ContactsTabType)
    /**
     * addContact passes a null contact, and editContact passes the contact to edit.
     */
    fun openEditor(folder: NavigationFolder, contact: Contact?)
    /**
     * Called from the SyncNow menu inside run, so its failures show in a dialog.
     */
    suspend fun syncFolder(folder: PersonalContactFolder)
    /** Tells the list an action changed it: what happened and the row it happened at. */
    fun onListChanged(state: EventNotification.RefreshState, index: Int)
    /** The row the contact [serverId] stands at in the list, or -1. */
    fun indexOf(serverId: String): Int
    /** Shows [item] in the detail pane (null clears it). */
    fun showDetail(item: ContactItem?)
}

/**
 * The toolbar of one folder's list: its menus follow the folder, the selection and the checked
 * contacts; the actions go to the customer-contacts service or the personal contacts store.
 */
class DefaultContactToolbarComponent(
    override val folder: NavigationFolder,
    private val scope: CoroutineScope,
    private val pane: ContactPaneActions,
    private val customerContactRepository: CustomerContactRepository,
    private val contactRepository: ContactRepository,
    private val editable: StateFlow<Boolean>,
    dialogs: UserActionDialogComponent,
    progress: ProgressBehaviorComponent,
    errors: ErrorBehaviorComponent,
) : ContactToolbarComponent,
    UserActionDialogComponent by dialogs,
    ProgressBehaviorComponent by progress,
    ErrorBehaviorComponent by errors {

    /**
     * Set only through updateSingleSelection, which also forwards the item to the pane's detail
     * view.
     */
    private val _selection = MutableStateFlow<ContactItem?>(null)
    override val selection: StateFlow<ContactItem?> = _selection.asStateFlow()
    /**
     * Null and empty both mean no check mode; a delete, a restore or emptying the trash resets it
     * to null.
     */
    private val _checkedItemList = MutableStateFlow<List<Contact>?>(null)
    override val checkedItemList: StateFlow<List<Contact>?> = _checkedItemList.asStateFlow()
    override val isCheckMode: StateFlow<Boolean> = _checkedItemList.map { !it.isNullOrEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Computed once, since the folder is fixed for the component's life.
     */
    private val isTrash = (folder as? CompanyContactFolderWithLabel)?.companyContactFolder == CompanyContactFolderItem.DeleteFolder

    /**
     * The cases below are tried in order, and the first match decides the menu. The flow is null
     * until the first combination is computed.
     */
    override val viewData: StateFlow<ContactToolbarViewData?> = combine(_selection, _checkedItemList, editable) { selected, checked, canEdit ->
        val hasTarget = selected != null || !checked.isNullOrEmpty()
        val menus = when {
            // In a personal folder the editable flag is ignored; with no selection and no checked
            // contact, only Delete is disabled.
            folder is PersonalContactFolder -> if (hasTarget) ContactToolbarViewData.personalContactMenu
                else ContactToolbarViewData.personalContactMenu.map { if (it.toolbarId == ContactToolbarId.Delete) it.copy(enabled = false) else it }
            // Any folder that isn't a labelled company folder falls here, as does the organization
            // chart.
            folder !is CompanyContactFolderWithLabel || folder.companyContactFolder == CompanyContactFolderItem.OrganizationChart ->
                ContactToolbarViewData.organizationChartMenu
            // In the trash, or any other company folder, the full menu needs a target and editing
            // rights. For example, one selected contact with editable false gives the disabled
            // menu.
            isTrash -> if (hasTarget && canEdit) ContactToolbarViewData.customerDeletedMenu else ContactToolbarViewData.customerDeletedDisabledMenu
            hasTarget && canEdit -> ContactToolbarViewData.customerContactMenu
            else -> ContactToolbarViewData.customerContactDisabledMenu
        }
        ContactToolbarViewData(menus.toMutableList())
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The contacts the next delete removes (set by the show…Dialog calls). */
    private var pendingContacts: List<Contact> = emptyList()
    /**
     * At most one of pendingPeople and pendingContacts is set at a time; each show…Dialog call
     * clears the other.
     */
    private var pendingPeople: People? = null

    /**
     * Delete prefers the checked list over the selection. A selection of neither item type does
     * nothing.
     */
    override fun onMenuAction(menu: ContactToolbarId) {
        val checked = _checkedItemList.value.orEmpty()
        val selected = _selection.value
        when (menu) {
            ContactToolbarId.New -> addContact()
            ContactToolbarId.Delete -> when {
                checked.isNotEmpty() -> showDeleteMultiContactDialog(checked)
                selected is CustomerContactItem -> showDeleteContactDialog(selected.contact)
                selected is PersonalContactItem -> showDeletePeopleDialog(selected.contact)
            }
            ContactToolbarId.Restore -> onRecovery()
            ContactToolbarId.EmptyTrash -> onEmptyTrash()
            // Applies only in a personal folder. The sync runs in its own coroutine, so the menu
            // call returns at once.
            ContactToolbarId.SyncNow -> (folder as? PersonalContactFolder)?.let { scope.launch { run { pane.syncFolder(it) } } }
            ContactToolbarId.More, ContactToolbarId.Divider -> Unit
        }
    }

    override fun updateSingleSelection(contact: ContactItem?) {
        _selection.value = contact
        // Every selection change, including clearing it, reaches the detail pane.
        pane.showDetail(contact)
    }

    override fun updateMultiSelection(checkedItems: List<Contact>) {
        _checkedItemList.value = checkedItems
    }

    override fun onSelectTab(tab: ContactsTabType) = pane.onSelectTab(tab)
    override fun getSelectTab(): ContactsTabType = pane.selectedTab.value
    override fun useContactsTab(): Boolean = true

    /**
     * Company maps to 0 and Personal to 1, following the enum order. The initial value is read at
     * once, so the index is right before the first emission.
     */
    override val selectTab: StateFlow<Int> = pane.selectedTab.map { it.ordinal }.stateIn(scope, SharingStarted.Eagerly, pane.selectedTab.value.ordinal)

    /** Runs an action; a failure is shown in a dialog. */
    private suspend fun run(block: suspend () -> Unit) {
        // Catches any exception from the block and waits until the dialog is closed. The text is
        // the exception's message, or its toString when the message is null.
        try {
            block()
        } catch (e: Exception) {
            showUserActionDialogAndWait(DialogInfo(title = null, text = StringValue.String(e.message ?: e.toString()), negative = null))
        }
    }

    /**
     * True only when the user answers Ok; for any other answer the caller does nothing.
     */
    private suspend fun confirm(text: StringValue, positive: org.jetbrains.compose.resources.StringResource): Boolean =
        showUserActionDialogAndWait(DialogInfo(title = null, text = text, positive = positive)) == DialogUserAction.Ok

    override fun addContact() = pane.openEditor(folder, null)

    override fun editContact(contact: Contact) = pane.openEditor(folder, contact)

    override fun showDeleteContactDialog(contact: Contact) = showDeleteMultiContactDialog(listOf(contact))

    override fun showDeleteMultiContactDialog(contacts: List<Contact>) {
        // Stored before the coroutine starts, so deleteContact can read them after the dialog
        // closes.
        pendingContacts = contacts
        pendingPeople = null
        scope.launch {
            // One contact gets the singular text, and more get the plural text with the count;
            // e.g. three checked contacts show the plural text formatted with 3.
            val text = if (contacts.size == 1) StringValue.Res(Res.string.confirm_delete_contact)
                else StringValue.Res(Res.string.confirm_delete_contacts, contacts.size)
            if (confirm(text, Res.string.delete)) confirmDeleteContactDialog()
        }
    }

    override fun showDeletePeopleDialog(people: People) {
        pendingPeople = people
        pendingContacts = emptyList()
        // Uses the singular text, since a people entry is one contact.
        scope.launch { if (confirm(StringValue.Res(Res.string.confirm_delete_contact), Res.string.delete)) confirmDeleteContactDialog() }
    }

    override fun deleteContact() {
        // The targets are copied and cleared first, so a second call finds nothing to delete.
        val contacts = pendingContacts
        val people = pendingPeople
        pendingContacts = emptyList()
        pendingPeople = null
        scope.launch {
            run {
                // A personal contact is deleted by id from the contacts store and the detail pane
                // is cleared; customer contacts go to the service.
                if (people != null) {
                    contactRepository.deleteContacts(listOf(people.id))
                    updateSingleSelection(null)
                } else if (contacts.isNotEmpty()) {
                    // The row is looked up before the delete, while the first contact still stands
                    // in the list; it may be -1.
                    val index = pane.indexOf(contacts.first().serverId)
                    customerContactRepository.delete(contacts.map { it.serverId })
                    _checkedItemList.value = null
                    pane.onListChanged(EventNotification.RefreshState.DELETE, index)
                }
            }
        }
    }

    override fun confirmDeleteContactDialog() = deleteContact()

    override fun onFavorite(contact: Contact, favorite: Boolean) = onFavoriteBulk(listOf(contact), favorite)

    override fun onFavoriteBulk(contacts: List<Contact>, favorite: Boolean) {
        scope.launch {
            run {
                // The selection and the checked list change only after the service call succeeds.
                customerContactRepository.setFavorite(contacts.map { it.serverId }, favorite)
                updatedFavoriteBulk(favorite, contacts)
            }
        }
    }

    override fun updatedFavorite(contact: Contact, updateFavorite: Boolean) = updatedFavoriteBulk(updateFavorite, listOf(contact))

    override fun updatedFavoriteBulk(updateFavorite: Boolean, contact: List<Contact>) {
        // A selected customer contact among these ids is replaced with a copy carrying the new
        // flag, which also refreshes the detail pane. Checked entries are rewritten the same way,
        // and a null list stays null.
        val ids = contact.map { it.serverId }.toSet()
        (_selection.value as? CustomerContactItem)?.takeIf { it.contact.serverId in ids }?.let {
            updateSingleSelection(CustomerContactItem(it.contact.copy(favorite = updateFavorite)))
        }
        _checkedItemList.value = _checkedItemList.value?.map { if (it.serverId in ids) it.copy(favorite = updateFavorite) else it }
    }

    override fun onRecovery() {
        // Checked contacts win over the selection. A selection that isn't a customer contact
        // restores nothing.
        val checked = _checkedItemList.value.orEmpty()
        val selected = (_selection.value as? CustomerContactItem)?.contact
        when {
            checked.isNotEmpty() -> restoreContactBulk(checked)
            selected != null -> restoreContact(selected)
        }
    }

    override fun restoreContact(contact: Contact) = restoreContactBulk(listOf(contact))

    override fun restoreContactBulk(contacts: List<Contact>) {
        scope.launch {
            run {
                // Reported to the pane with the same DELETE state and first-row index as a delete;
                // onRecovery calls this only with a non-empty list.
                val index = pane.indexOf(contacts.first().serverId)
                customerContactRepository.restore(contacts.map { it.serverId })
                _checkedItemList.value = null
                pane.onListChanged(EventNotification.RefreshState.DELETE, index)
            }
        }
    }

    override fun onEmptyTrash() {
        scope.launch {
            // The confirmation is asked outside run, so only the service call and the list updates
            // are guarded. The index -1 tells the pane that no single row is meant.
            if (confirm(StringValue.Res(Res.string.confirm_empty_contact_trash), Res.string.empty_trash)) {
                run {
                    customerContactRepository.emptyTrash()
                    _checkedItemList.value = null
                    updateSingleSelection(null)
                    pane.onListChanged(EventNotification.RefreshState.EMPTY_TRASH, -1)
                }
            }
        }
    }
}
