package so.rework.app.ui.screens.contacts.list.customer

import app.cash.paging.PagingData
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import com.ninefolders.hd3.domain.model.virtual.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.ContactListComponent

/** A customer contact selected in a list. */
data class CustomerContactItem(val contact: Contact) : ContactItem

/** What changed the list last: [state] at the row [index]. */
data class ListRefreshState(val state: EventNotification.RefreshState = EventNotification.RefreshState.NONE, val index: Int = -1)

/** Which paged list a picker shows: all contacts, or the matches of its search. */
enum class DataMode { NORMAL, SEARCH }

/** The paged list of one customer-contacts folder (or label). */
interface CustomerContactListComponent : ContactListComponent {
    val pagingData: Flow<PagingData<Contact>>
    val refreshState: StateFlow<ListRefreshState>
    val goFirstItem: StateFlow<Boolean>
    val listCount: StateFlow<Int>
    val sharedContactEditable: StateFlow<Boolean>
    /** Contacts deleted since the list last loaded; their rows are hidden. */
    val deletedItemList: HashSet<String>

    fun processFirstItem(contact: Contact, index: Int)
    fun processEmptyDetails()
    fun showListCount(count: Int)
    fun reloadContactList()
    fun clearRefreshState()
    fun updateCheckState(checked: Boolean, contact: Contact)
    fun isFavoriteFolder(): Boolean
    suspend fun isFavoriteItem(serverId: String): Boolean
    fun onFavorite(contact: Contact, favorite: Boolean)
    fun onRecovery(contact: Contact)
    fun onDelete(contact: Contact)
    fun onSelectItem(contact: Contact, index: Int)
    fun onOpenItem(contact: Contact)
}
