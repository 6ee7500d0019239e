/*
 * Defines what the folder drawer reads and calls. Folder lists and labels are plain Flows, so the
 * drawer supplies their starting values. The selection, the tab and the expand flags are
 * StateFlows with a current value. Labels stay in Loading until the first Success, and no label
 * rows are drawn while Loading.
 */
package so.rework.app.ui.screens.contacts.drawer

import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.screens.contacts.toolbar.ContactsTabType

/** The labels of the customer contacts, once loaded. */
sealed class CustomerContactLabelState {
    data object Loading : CustomerContactLabelState()
    data class Success(val items: List<CompanyContactFolderWithLabel>) : CustomerContactLabelState()
}

/** The contacts pane's folder drawer: company folders and labels, or the accounts' folders. */
interface NavigationCompanyDrawerComponent {
    val companyContactFolderList: Flow<List<CompanyContactFolderWithLabel>>
    val labels: Flow<CustomerContactLabelState>
    val currentFolder: StateFlow<NavigationFolder?>
    val customerContactExpand: StateFlow<Boolean>
    val customerContactLabelExpand: StateFlow<Boolean>
    val personalContactFolderList: Flow<List<ContactAccountFolder>>
    val currentContactsTab: StateFlow<ContactsTabType?>

    /**
     * Choosing a folder and each of the three toggles go through these calls; the drawer itself
     * keeps no state.
     */
    fun onItemSelected(folder: NavigationFolder)
    fun onToggleCustomerContacts()
    fun onToggleCustomerContactLabels()
    fun onTogglePersonalAccountFolder(folder: ContactAccountFolder)
}
