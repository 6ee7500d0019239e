/*
 * Picks the window's content from the root component's active child and recomposes whenever that
 * stack changes.
 */
package so.rework.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import so.rework.app.ui.screens.account.setup.AccountSetupView

/**
 * The window's content: account setup or the main panes, as the root's stack says.
 */
@Composable
fun AppScreen(component: DefaultAppComponent, closeSplashScreen: suspend () -> Unit) {
    val stack by component.stack.subscribeAsState()
    when (val child = stack.active.instance) {
        is DefaultAppComponent.Child.AccountSetup -> AccountSetupView(child.component)
        is DefaultAppComponent.Child.Main -> {
            // Keyed on Unit, the splash screen is closed once, when the main panes enter
            // composition, and not on each recomposition.
            LaunchedEffect(Unit) { closeSplashScreen() }
            AppMainView(child.component)
        }
    }
}
