package so.rework.app.ui.screens.base

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.virtual.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.windows.AppRouter

/**
 * A pane of the main window (mail, contacts, calendar, dashboard, chat, Office Oracle).
 */
interface AppPaneComponent {
    val currentAccount: StateFlow<Account?>
}

/**
 * What every pane component shares: its pane, the main window's toasts and a scope that ends with
 * the pane.
 */
abstract class DefaultAppPaneComponent(
    componentContext: ComponentContext,
    appRouter: AppRouter,
    val appPane: AppPane,
    val toastComponent: ToastComponent,
) : AppPaneComponent, ComponentContext by componentContext {
    val coroutineScope: CoroutineScope = coroutineScope(Dispatchers.Main.immediate + SupervisorJob())
}
