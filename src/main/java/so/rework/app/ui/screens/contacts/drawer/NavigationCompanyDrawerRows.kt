/*
 * Holds the rows that the drawer's lazy list draws. The company, no-label and account-header rows
 * build a one-item input plus state holders, then invoke NavigationCompanyItemsIndexedContent,
 * NavigationCompanyNoLabelItem or NavigationCompanyAccountFolderItem in the row's LazyItemScope.
 * The label and personal-folder rows work out their own highlight and pass picks to
 * onItemSelected. Label picks also close the drawer; personal-folder picks leave it open.
 */
package so.rework.app.ui.screens.contacts.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.screens.contacts.drawer.component.LabelItemView
import so.rework.app.ui.screens.contacts.drawer.component.PersonalFolderItemView

/** A company folder row, drawn by the rules of [NavigationCompanyItemsIndexedContent]. */
@Composable
fun LazyItemScope.CompanyContactFolderRow(
    folder: CompanyContactFolderWithLabel,
    isSelected: Boolean,
    customerContactExpand: Boolean,
    customerContactLabelExpand: Boolean,
    component: NavigationCompanyDrawerComponent,
    closeDrawer: () -> Unit,
) {
    // The selected folder stands in for the selection, so the content's own check gives isSelected.
    val selection = rememberUpdatedState<NavigationFolder?>(if (isSelected) folder else null)
    // The builder sees a one-element list, so it is invoked for index 0.
    NavigationCompanyItemsIndexedContent(
        items = listOf(folder),
        selectionDelegate = selection,
        component = component,
        closeDrawer = closeDrawer,
        customerContactExpandDelegate = rememberUpdatedState(customerContactExpand),
        customerContactLabelExpandDelegate = rememberUpdatedState(customerContactLabelExpand),
    ).invoke(this, 0)
}

@Composable
fun LazyItemScope.NoLabelFolderRow(
    noLabel: CompanyContactFolderWithLabel,
    selection: NavigationFolder?,
    component: NavigationCompanyDrawerComponent,
    closeDrawer: () -> Unit,
) {
    // rememberUpdatedState wraps the selection so the builder reads the latest value on each
    // recomposition.
    NavigationCompanyNoLabelItem(noLabel, rememberUpdatedState(selection), component, closeDrawer).invoke(this)
}

@Composable
fun LabelFolderRow(
    label: CompanyContactFolderWithLabel,
    selection: NavigationFolder?,
    component: NavigationCompanyDrawerComponent,
    closeDrawer: () -> Unit,
) {
    // The row is selected only for a Category selection with an equal labelId. For example, a
    // Category selection with labelId 5 highlights only label 5.
    LabelItemView(
        label = label,
        isNoCategory = false,
        selected = selection is CompanyContactFolderWithLabel &&
            selection.companyContactFolder == CompanyContactFolderItem.Category && selection.labelId == label.labelId,
        onSelect = {
            component.onItemSelected(it)
            closeDrawer()
        },
    )
}

@Composable
fun LazyItemScope.AccountFolderHeader(
    accountKey: Long?,
    accountEmailAddress: String?,
    isExpanded: Boolean,
    component: NavigationCompanyDrawerComponent,
) {
    // An empty folder list is passed here; the account's folders are drawn as separate
    // PersonalFolderRow items.
    NavigationCompanyAccountFolderItem(ContactAccountFolder(accountKey, accountEmailAddress, isExpanded, emptyList()), component).invoke(this)
}

@Composable
fun PersonalFolderRow(
    folder: PersonalContactFolder,
    selection: NavigationFolder?,
    component: NavigationCompanyDrawerComponent,
) {
    // The highlight matches on the folder id alone, without the account key.
    PersonalFolderItemView(
        folder = folder,
        selected = selection is PersonalContactFolder && selection.id == folder.id,
        onSelect = { component.onItemSelected(folder) },
    )
}
