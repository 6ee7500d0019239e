/*
 * Runs the paged list of one customer folder and passes list actions on to the toolbar component.
 * The Pager builds a new paging source on each refresh and reads the current query at that moment;
 * the component keeps that source so reloadContactList can invalidate it, and a change in the
 * repository's version or in the query triggers that reload. The total that the source learns
 * feeds the count footer. Selection, check state, favourites, delete and recover all go through
 * the toolbar, which is built from this component when it is constructed.
 */
package so.rework.app.ui.screens.contacts.list.customer

import app.cash.paging.Pager
import app.cash.paging.PagingConfig
import app.cash.paging.PagingData
import app.cash.paging.cachedIn
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.screens.contacts.toolbar.ContactToolbarComponent

/**
 * The customer contacts of [folder], matching the pane's search [query], page by page. The list
 * reloads when the contacts change (any action) or the query changes.
 */
class DefaultCustomerContactListComponent(
    private val folder: CompanyContactFolderWithLabel,
    private val scope: CoroutineScope,
    private val repository: CustomerContactRepository,
    private val query: StateFlow<String>,
    override val sharedContactEditable: StateFlow<Boolean>,
    toolbarFactory: (CustomerContactListComponent) -> ContactToolbarComponent,
    private val onOpen: (Contact) -> Unit,
) : CustomerContactListComponent {
    /**
     * The toolbar gets this component so it can call back into the list.
     */
    override val toolbarComponent: ContactToolbarComponent = toolbarFactory(this)

    /**
     * The source the Pager created most recently; null until the first load.
     */
    private var source: CustomerContactPagingSource? = null
    /**
     * -1 until a page has reported a total.
     */
    private var total = -1

    /**
     * The lambda runs again on each invalidation, so a changed query takes effect only then; a
     * blank query becomes null, which means no search. The non-null assertion requires the folder
     * to map to a filter. cachedIn keeps loaded pages for as long as scope lives.
     */
    override val pagingData: Flow<PagingData<Contact>> = Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
        CustomerContactPagingSource(repository, folder.toFilter(query.value.ifBlank { null })!!) { total = it }.also { source = it }
    }.flow.cachedIn(scope)

    private val _refreshState = MutableStateFlow(ListRefreshState())
    override val refreshState: StateFlow<ListRefreshState> = _refreshState.asStateFlow()
    private val _goFirstItem = MutableStateFlow(true)
    override val goFirstItem: StateFlow<Boolean> = _goFirstItem.asStateFlow()
    private val _listCount = MutableStateFlow(0)
    override val listCount: StateFlow<Int> = _listCount.asStateFlow()
    override val deletedItemList: HashSet<String> = HashSet()

    init {
        // drop(1) skips the value each StateFlow gives at once on collection, so only later
        // changes reload the list.
        merge(repository.version.drop(1), query.drop(1)).onEach { reloadContactList() }.launchIn(scope)
    }

    /** Marks the list changed by an action at [index] (the view selects a neighbour or clears the detail). */
    fun onListChanged(state: EventNotification.RefreshState, index: Int) {
        // The view reads this state and then calls clearRefreshState to reset it.
        _refreshState.value = ListRefreshState(state, index)
    }

    override fun processFirstItem(contact: Contact, index: Int) {
        // Clearing the flag means the first row is picked automatically only once per load;
        // reloadContactList sets it again.
        _goFirstItem.value = false
        onSelectItem(contact, index)
    }

    override fun processEmptyDetails() {
        toolbarComponent.updateSingleSelection(null)
    }

    override fun showListCount(count: Int) {
        // The repository's total wins over the count the view passes, so with 30 of 75 rows loaded
        // the footer shows 75. The view's count is used only before a page has loaded.
        _listCount.value = if (total >= 0) total else count
    }

    override fun reloadContactList() {
        // Shows hidden rows again, asks for the first row to be selected and invalidates the
        // source; before the first load, nothing is invalidated.
        deletedItemList.clear()
        _goFirstItem.value = true
        source?.invalidate()
    }

    override fun clearRefreshState() {
        _refreshState.value = ListRefreshState()
    }

    override fun updateCheckState(checked: Boolean, contact: Contact) {
        // Removing the contact by server id first keeps a re-check from adding it twice. For
        // example, with A and B checked, unchecking B leaves A.
        val current = toolbarComponent.checkedItemList.value.orEmpty().filterNot { it.serverId == contact.serverId }
        toolbarComponent.updateMultiSelection(if (checked) current + contact else current)
    }

    override fun isFavoriteFolder(): Boolean = folder.companyContactFolder == CompanyContactFolderItem.Favorites

    override suspend fun isFavoriteItem(serverId: String): Boolean = repository.isFavorite(serverId)

    override fun onFavorite(contact: Contact, favorite: Boolean) = toolbarComponent.onFavorite(contact, favorite)

    override fun onRecovery(contact: Contact) = toolbarComponent.restoreContact(contact)

    override fun onDelete(contact: Contact) = toolbarComponent.showDeleteContactDialog(contact)

    /**
     * Server id and row index of the last selection; indexOf gives a row only for that id.
     */
    private var selected: Pair<String, Int>? = null

    /** The row of the contact [serverId] when it is the selected one, else -1. */
    fun indexOf(serverId: String): Int = selected?.takeIf { it.first == serverId }?.second ?: -1

    override fun onSelectItem(contact: Contact, index: Int) {
        selected = contact.serverId to index
        toolbarComponent.updateSingleSelection(CustomerContactItem(contact))
    }

    override fun onOpenItem(contact: Contact) = onOpen(contact)

    companion object {
        // PagingConfig's default initial load size is three times this, so the first load asks for
        // 90 contacts.
        const val PAGE_SIZE = 30
    }
}
