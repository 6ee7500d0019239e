/*
 * Draws one row of the company contacts drawer for a list position and picks the view by the
 * folder's kind. The organization chart always appears as a selectable item, root folders appear
 * as expandable headers, and other folders appear only while the customer contact section is
 * expanded. Two caller-owned State flags drive this: customerContactExpandDelegate gates category
 * and child rows and sets plain roots' expanded state, while customerContactLabelExpandDelegate
 * sets the category header's expanded state. Each click goes to a small callback object built from
 * the component, the folder and, for selectable rows, closeDrawer.
 */
package so.rework.app.ui.screens.contacts.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.screens.contacts.drawer.component.CompanyContactFolderDrawerItemView
import so.rework.app.ui.screens.contacts.drawer.component.CompanyContactFolderDrawerRootItemView

internal class NavigationCompanyItemsIndexedContent(
    private val items: List<Any?>,
    private val selectionDelegate: State<NavigationFolder?>,
    private val component: NavigationCompanyDrawerComponent,
    private val closeDrawer: () -> Unit,
    private val customerContactExpandDelegate: State<Boolean>,
    private val customerContactLabelExpandDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry is not a CompanyContactFolderWithLabel,
        // so callers must supply only such entries; an out-of-range index throws as well.
        val folder = items[index] as CompanyContactFolderWithLabel

        when {
            // Checked before isRootFolder, so the organization chart always gets a plain
            // selectable item without a divider, whatever its root status.
            folder.companyContactFolder == CompanyContactFolderItem.OrganizationChart -> {
                CompanyContactFolderDrawerItemView(
                    modifier = Modifier,
                    folder = folder,
                    selected = isSelectedFolder(selectionDelegate.value, folder),
                    showDivider = false,
                    contactCount = folder.count,
                    onSelect = NavigationCompanyFolderSelected(component, folder, closeDrawer),
                )
            }
            folder.isRootFolder() -> {
                when (folder.companyContactFolder) {
                    CompanyContactFolderItem.Category -> {
                        // The category header disappears entirely while the customer section is
                        // collapsed, and its own expanded state follows the label flag rather than
                        // the section flag.
                        if (customerContactExpandDelegate.value) {
                            CompanyContactFolderDrawerRootItemView(
                                folder = folder,
                                selected = isSelectedFolder(selectionDelegate.value, folder),
                                showDivider = false,
                                expanded = customerContactLabelExpandDelegate.value,
                                contactCount = folder.count,
                                onToggle = NavigationCompanyCategoryToggle(component, folder),
                            )
                        }
                    }
                    else -> {
                        // Every other root header is always shown, with its expanded state
                        // mirroring the customer contact section flag.
                        CompanyContactFolderDrawerRootItemView(
                            folder = folder,
                            selected = isSelectedFolder(selectionDelegate.value, folder),
                            showDivider = false,
                            expanded = customerContactExpandDelegate.value,
                            contactCount = folder.count,
                            onToggle = NavigationCompanyRootFolderClick(component, folder),
                        )
                    }
                }
            }
            else -> {
                // A collapsed section makes a child row emit nothing, so the entry keeps its slot
                // in the lazy list but draws no content.
                if (customerContactExpandDelegate.value) {
                    CompanyContactFolderDrawerItemView(
                        folder = folder,
                        selected = isSelectedFolder(selectionDelegate.value, folder),
                        showDivider = false,
                        contactCount = folder.count,
                        onSelect = NavigationCompanyChildFolderSelected(component, folder, closeDrawer),
                    )
                }
            }
        }
    }
}
