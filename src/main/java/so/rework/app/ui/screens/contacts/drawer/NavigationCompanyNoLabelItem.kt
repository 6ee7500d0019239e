/*
 * Draws the drawer's "no category" label row. It is highlighted when the current selection is a
 * labeled folder with the same label id, and a tap notifies the component of the selection, then
 * closes the drawer.
 */
package so.rework.app.ui.screens.contacts.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.screens.contacts.drawer.component.LabelItemView

internal class NavigationCompanyNoLabelItem(
    private val noLabel: CompanyContactFolderWithLabel,
    private val selectionDelegate: State<NavigationFolder?>,
    private val component: NavigationCompanyDrawerComponent,
    private val closeDrawer: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val selectionValue = selectionDelegate.value
        // The type check enables the smart cast, and it makes a null selection, or any other kind
        // of selection, count as unselected.
        val selected = selectionValue is CompanyContactFolderWithLabel &&
            noLabel.labelId == selectionValue.labelId

        // On each tap, onItemSelected runs before closeDrawer.
        LabelItemView(
            label = noLabel,
            isNoCategory = true,
            selected = selected,
            onSelect = {
                component.onItemSelected(noLabel)
                closeDrawer()
            },
        )
    }
}
