/*
 * Builds the contacts navigation drawer with Compose, reading all of its data from the drawer
 * component's flows and redrawing when they emit. When the component is null, a plain white box
 * fills the space. Otherwise one lazy column shows either the company folders with their optional
 * labels or, for any other tab, the personal folders grouped by account. The row composables
 * receive the component and close callback, and isSelectedFolder decides which company row is
 * marked as selected.
 */
package so.rework.app.ui.screens.contacts.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.screens.contacts.toolbar.ContactsTabType

@Composable
public fun NavigationCompanyDrawer(
    modifier: Modifier,
    component: NavigationCompanyDrawerComponent?,
    closeDrawer: () -> Unit,
): Unit {
    Box(
        modifier = modifier.background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no component there is nothing to collect, so only the blank white area is drawn.
        if (component == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
            )
        } else {
            val lazyListState: LazyListState = rememberLazyListState()
            // Until the flow first emits, the list starts empty and the company section draws no
            // folder rows.
            val folderList: List<CompanyContactFolderWithLabel> = component.companyContactFolderList.collectAsState(emptyList()).value
            // Starts as Loading, which draws no label rows, so labels appear only after the first
            // Success arrives.
            val labelList: CustomerContactLabelState = component.labels.collectAsState(CustomerContactLabelState.Loading).value
            val selection: NavigationFolder? by component.currentFolder.collectAsState()
            val customerContactExpand: Boolean by component.customerContactExpand.collectAsState()
            val customerContactLabelExpand: Boolean by component.customerContactLabelExpand.collectAsState()
            val personalContactFolderList: List<ContactAccountFolder> = component.personalContactFolderList.collectAsState(emptyList()).value
            val currentContactTab: ContactsTabType? by component.currentContactsTab.collectAsState()
            OxScrollableLazyColumn(Modifier.fillMaxSize(), lazyListState) {
                // Any tab other than Company, including a null tab, falls through to the personal
                // account list.
                if (currentContactTab == ContactsTabType.Company) {
                    // The folder value itself is the lazy key, so each folder may appear only once
                    // in the list, because lazy list keys must be unique.
                    itemsIndexed(folderList, { _, item -> item.companyContactFolder }) { _, folderItem ->
                        CompanyContactFolderRow(
                            folderItem,
                            isSelectedFolder(selection, folderItem),
                            customerContactExpand,
                            customerContactLabelExpand,
                            component,
                            closeDrawer,
                        )
                    }
                    // Labels are listed only when both the customer contact section and its label
                    // group are expanded.
                    if (customerContactExpand && customerContactLabelExpand) {
                        when (labelList) {
                            is CustomerContactLabelState.Loading -> Unit
                            is CustomerContactLabelState.Success -> {
                                // The "no label" entry (label id 0) is shown first, ahead of the other labels
                                val noLabelFolder: CompanyContactFolderWithLabel? = labelList.items.firstOrNull { it.labelId == 0L }
                                if (noLabelFolder != null)
                                    item {
                                        NoLabelFolderRow(noLabelFolder, selection, component, closeDrawer)
                                    }
                                // A null labelId passes this filter and is keyed by "category_"
                                // plus its name, so a label named VIP with no id gets the key
                                // "category_VIP"; a label with an id is keyed by that id.
                                itemsIndexed(labelList.items.filter { it.labelId != 0L }, { _, item -> item.labelId ?: "category_" + item.name }) { _, folderItem ->
                                    LabelFolderRow(folderItem, selection, component, closeDrawer)
                                }
                            }
                        }
                    }
                } else
                    for (accountFolder in personalContactFolderList) {
                        item(accountFolder.accountEmailAddress + accountFolder.accountKey) {
                            AccountFolderHeader(accountFolder.accountKey, accountFolder.accountEmailAddress, accountFolder.isExpanded, component)
                        }
                        // A collapsed account keeps only its header row.
                        if (accountFolder.isExpanded) {
                            // Prefixing the account key keeps folder keys distinct across
                            // accounts, so folder 12 in account 5 gets the key "5_12".
                            itemsIndexed(accountFolder.contactFolders, { _, item -> accountFolder.accountKey.toString() + "_" + item.id }) { _, folderItem ->
                                PersonalFolderRow(folderItem, selection, component)
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Returns true only when the selection is a company folder other than Category whose folder equals
 * this row's folder; a personal folder, a Category selection or no selection all give false.
 */
@Composable
public fun isSelectedFolder(selection: NavigationFolder?, folderItem: CompanyContactFolderWithLabel): Boolean {
    var item: Boolean
    if (selection is CompanyContactFolderWithLabel) {
        if (selection.companyContactFolder == CompanyContactFolderItem.Category) item = false else item = folderItem.companyContactFolder == selection.companyContactFolder
    } else if (selection is PersonalContactFolder)
        item = false
    else
        item = false
    return item
}
