/*
 * Draws one account header row in the mail drawer's lazy list and sends the row's menu and expand
 * events to NavigationMailDrawerComponent. Expansion is kept as a set of collapsed account ids, so
 * an account shows as expanded unless its id is in that set.
 */
package so.rework.app.ui.screens.mail.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.FolderView
import so.rework.app.ui.model.MenuActionId
import so.rework.app.ui.screens.mail.drawer.component.AccountItemView

internal class AccountSectionItem(
    private val accounts: State<List<Account>>,
    private val item: FolderView,
    private val accountsCollapsed: State<Set<Long>>,
    private val component: NavigationMailDrawerComponent,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // If no account with this id is in the current list, the row draws nothing.
        val account = accounts.value.firstOrNull { it.id == item.account.id }
            ?: return
        // A menu action also marks the account as not collapsed. The expand toggle passes the
        // negated value because the state holds collapsed ids.
        AccountItemView(
            account = account,
            isLoading = false,
            isExpanded = item.account.id !in accountsCollapsed.value,
            isGmailAccount = item.account.isGmail(),
            onMoreMenuSelected = { menuId: MenuActionId ->
                component.onMoreMenuAction(item.account.id, menuId)
                component.updateAccountCollapsed(item.account.id, false)
            },
            onExpandChanged = { expanded ->
                component.updateAccountCollapsed(item.account.id, !expanded)
            },
        )
    }
}
