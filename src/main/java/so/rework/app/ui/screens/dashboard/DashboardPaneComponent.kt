/*
 * Hosts the dashboard web view for the unified account. It reloads the page once at start and
 * again on each mail change, and closes the browser when the component's lifecycle is destroyed.
 * The search text is kept here for the search bar and passed on to the web view.
 */
package so.rework.app.ui.screens.dashboard

import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.doOnDestroy
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.virtual.Account
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.base.AppPaneComponent
import so.rework.app.ui.screens.base.DefaultAppPaneComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.windows.AppRouter

interface DashboardPaneComponent : AppPaneComponent {
    val webViewComponent: DashboardWebViewComponent
    val searchQuery: StateFlow<String>

    fun search(query: String)
}

/**
 * The dashboard pane: the AI dashboard page, built again whenever the mail changes.
 */
class DefaultDashboardPaneComponent(
    componentContext: ComponentContext,
    appRouter: AppRouter,
    toastComponent: ToastComponent,
    webViewEngine: WebViewEngine,
) : DefaultAppPaneComponent(componentContext, appRouter, AppPane.DashboardPane, toastComponent),
    DashboardPaneComponent {
    /**
     * Always the unified account; nothing here changes it.
     */
    override val currentAccount: StateFlow<Account?> = MutableStateFlow(Account.unifiedAccount)
    /**
     * The web view gets its own dialog component, which DashboardPaneView shows.
     */
    override val webViewComponent = DashboardWebViewComponent(webViewEngine, coroutineScope, DefaultUserActionDialogComponent(), appRouter)
    private val _searchQuery = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    init {
        coroutineScope.launch { webViewComponent.reload() }
        coroutineScope.launch {
            // Collects for as long as coroutineScope lives, with one reload per emission.
            ServiceLocator.appChangeNotifier.mailChanged.collect { webViewComponent.reload() }
        }
        lifecycle.doOnDestroy { webViewComponent.close() }
    }

    override fun search(query: String) {
        // Stored first, so the bar shows the text while the filtered page reloads.
        _searchQuery.value = query
        webViewComponent.search(query)
    }
}
