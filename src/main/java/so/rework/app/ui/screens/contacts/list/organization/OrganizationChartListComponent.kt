/*
 * Adds toolbar selection to the shared chart tree. Loading, query handling and row building all
 * come from OrganizationChartTree. Clicking a member wraps it and its department in an
 * OrganizationContactItem, which becomes the toolbar's single selection.
 */
package so.rework.app.ui.screens.contacts.list.organization

import com.ninefolders.hd3.domain.repository.OrganizationRepository
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.ContactListComponent
import so.rework.app.ui.screens.contacts.toolbar.ContactToolbarComponent

/** A member of the organization chart selected in the pane. */
data class OrganizationContactItem(val user: OrganizationUser, val department: OrganizationDepartmentWithMetaData) : ContactItem

/** The pane's organization chart. */
class OrganizationChartListComponent(
    scope: CoroutineScope,
    repository: OrganizationRepository,
    query: StateFlow<String>,
    toolbarFactory: (OrganizationChartListComponent) -> ContactToolbarComponent,
) : OrganizationChartTree(scope, repository, query), ContactListComponent {
    /**
     * The factory receives this component while this property is still being assigned, so it must
     * not read toolbarComponent back during that call.
     */
    override val toolbarComponent: ContactToolbarComponent = toolbarFactory(this)

    fun onContactSelected(member: OrganizationUser, department: OrganizationDepartmentWithMetaData) {
        // The department travels with the member because the same user can appear under more than
        // one department row.
        toolbarComponent.updateSingleSelection(OrganizationContactItem(member, department))
    }
}
