/*
 * Starts the desktop program: it starts the services, then builds a main window whose first screen
 * depends on whether any account exists, and shows it through the router inside the Compose
 * application loop.
 */
package so.rework.app

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import app.rendavan.desktop.webview.WebViewEngine
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.screens.DefaultAppComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.windowSize
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.MainWindow

/**
 * Opens the main window: account setup when no account is added yet, the main panes otherwise.
 */
fun main() {
    ServiceLocator.start()
    // Checked once at startup. With an account, the window opens on the main panes in MainScreen
    // style; otherwise it opens on account setup in FixedScreen style.
    val hasAccount = ServiceLocator.accountRepository.hasAccount()
    val appRouter = AppRouter()
    val mainWindow = MainWindow(
        webViewEngine = WebViewEngine(),
        defaultWindowSize = RendaVanTheme.windowSize.mainWindowInitSize,
        defaultPosition = WindowPosition.PlatformDefault,
        windowPlacement = WindowPlacement.Floating,
        initializeScreenStyle = if (hasAccount) AppWindowState.MainScreen else AppWindowState.FixedScreen,
        screenConfig = if (hasAccount) DefaultAppComponent.Config.Main else DefaultAppComponent.Config.AccountSetup,
        closeSplashScreen = null,
        appRouter = appRouter,
    )
    appRouter.open(mainWindow)
    // application blocks until the Compose app exits, and the router's view runs inside its
    // composable scope, which is passed as this.
    application {
        appRouter.view(this)
    }
}
