/*
 * Backs the folder drawer. Company folders and labels are recomputed each time repository.version
 * emits, and transformLatest cancels a counting pass that is still running when a newer version
 * arrives. The two expand flags are held locally. Personal folders are a MutableStateFlow passed
 * in by the caller; this class flips their expanded flags and shares every change with the caller.
 * Folder picks are forwarded to onSelect.
 */
package so.rework.app.ui.screens.contacts.drawer

import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.screens.contacts.toolbar.ContactsTabType

/**
 * The drawer over the pane's state: company folders with their counts and the labels come from
 * the customer-contacts service (again after every change); the personal folders from the pane.
 */
class DefaultNavigationCompanyDrawerComponent(
    private val repository: CustomerContactRepository,
    override val currentFolder: StateFlow<NavigationFolder?>,
    override val currentContactsTab: StateFlow<ContactsTabType?>,
    private val personalFolders: MutableStateFlow<List<ContactAccountFolder>>,
    private val onSelect: (NavigationFolder) -> Unit,
) : NavigationCompanyDrawerComponent {

    /**
     * The folders are emitted first without counts so the drawer can draw at once, then again with
     * counts. A folder whose toFilter() is null keeps its uncounted entry.
     */
    override val companyContactFolderList: Flow<List<CompanyContactFolderWithLabel>> = repository.version.transformLatest {
        val folders = CompanyContactFolderItem.entries.map { CompanyContactFolderWithLabel(it) }
        emit(folders)
        emit(folders.map { f -> f.toFilter()?.let { filter -> f.copy(count = countOf(filter)) } ?: f })
    }

    override val labels: Flow<CustomerContactLabelState> = repository.version.transformLatest {
        // If loading the labels fails, the list holds only the entry for label id 0.
        val labels = runCatching { repository.labels() }.getOrDefault(emptyList())
        // The label id 0 entry is built here, counted with a filter on labelId 0, and always
        // placed first.
        val noLabel = CompanyContactFolderWithLabel(CompanyContactFolderItem.Category, labelId = 0L, count = countOf(CustomerContactFilter(labelId = 0L)))
        emit(CustomerContactLabelState.Success(listOf(noLabel) + labels.map {
            CompanyContactFolderWithLabel(CompanyContactFolderItem.Category, it.id, it.name, it.count, it.color)
        }))
    }

    /**
     * A failing count reads as 0, the same as an empty folder.
     */
    private suspend fun countOf(filter: CustomerContactFilter): Int = runCatching { repository.count(filter) }.getOrDefault(0)

    /**
     * The company group starts expanded and the labels start collapsed; the drawer lists labels
     * only when both flags are true.
     */
    private val _customerContactExpand = MutableStateFlow(true)
    override val customerContactExpand: StateFlow<Boolean> = _customerContactExpand.asStateFlow()
    private val _customerContactLabelExpand = MutableStateFlow(false)
    override val customerContactLabelExpand: StateFlow<Boolean> = _customerContactLabelExpand.asStateFlow()
    override val personalContactFolderList: Flow<List<ContactAccountFolder>> = personalFolders

    override fun onItemSelected(folder: NavigationFolder) = onSelect(folder)

    override fun onToggleCustomerContacts() = _customerContactExpand.update { !it }

    override fun onToggleCustomerContactLabels() = _customerContactLabelExpand.update { !it }

    /**
     * Every folder whose accountKey equals the given one is flipped, so two folders with a null
     * key toggle together.
     */
    override fun onTogglePersonalAccountFolder(folder: ContactAccountFolder) = personalFolders.update { list ->
        list.map { if (it.accountKey == folder.accountKey) it.copy(isExpanded = !it.isExpanded) else it }
    }
}
