/*
 * Shows one account folder row in a lazy list. Tapping its toggle passes this same folder to the
 * drawer component's personal account folder toggle.
 */
package so.rework.app.ui.screens.contacts.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.screens.contacts.drawer.component.AccountFolderItemView

internal class NavigationCompanyAccountFolderItem(
    private val accountFolder: ContactAccountFolder,
    private val component: NavigationCompanyDrawerComponent,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AccountFolderItemView(
            folder = accountFolder,
            onToggle = {
                component.onTogglePersonalAccountFolder(accountFolder)
            },
        )
    }
}
