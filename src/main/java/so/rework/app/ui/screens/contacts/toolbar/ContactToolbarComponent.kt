/*
 * Defines the contract for a contacts toolbar's state holder, combining context-menu actions with
 * error, progress and user-action dialog behavior. State is exposed as StateFlows for observers to
 * collect, while the functions push selection, menu and tab changes in.
 */
package so.rework.app.ui.screens.contacts.toolbar

import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.model.toolbar.ContactToolbarId
import so.rework.app.ui.model.toolbar.ContactToolbarViewData
import so.rework.app.ui.screens.base.component.ErrorBehaviorComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.contacts.list.ContactItem

interface ContactToolbarComponent  :
    ContactsContextMenuHandler,
    ErrorBehaviorComponent,
    UserActionDialogComponent,
    ProgressBehaviorComponent {

    val folder: NavigationFolder

    /**
     * Single selected item, or null; multi-check state is published separately through
     * checkedItemList and isCheckMode.
     */
    val selection: StateFlow<ContactItem?>
    val checkedItemList: StateFlow<List<Contact>?>
    val isCheckMode: StateFlow<Boolean>
    val viewData: StateFlow<ContactToolbarViewData?>
    /** The selected tab's position in the toolbar's tab list. */
    val selectTab: StateFlow<Int>

    fun onMenuAction(menu: ContactToolbarId)
    fun updateSingleSelection(contact: ContactItem?)
    fun updateMultiSelection(checkedItems: List<Contact>)

    /**
     * Tab changes arrive as a ContactsTabType, while selectTab publishes a position index.
     */
    fun onSelectTab(tab: ContactsTabType)
    fun getSelectTab(): ContactsTabType
    fun useContactsTab(): Boolean
}
