package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.window.ApplicationScope
import so.rework.app.system.OS
import so.rework.app.system.currentOs

/**
 * Owns the program's open windows inside Compose's application scope and decides what closing one
 * does.
 */
class AppRouter {
    private val windows = mutableStateListOf<AppWindow<*>>()
    private var applicationScope: ApplicationScope? = null

    fun open(window: AppWindow<*>) {
        windows += window
    }

    fun showCompose(arg: ComposeWindowArg) = open(ComposeWindow(arg, this))

    private val viewerEngine by lazy { app.rendavan.desktop.webview.WebViewEngine() }

    /** Opens a window that shows one conversation. */
    fun showMailViewer(arg: MailViewerWindowArg) = open(MailViewerWindow(arg, viewerEngine, this))

    /** Opens the settings window, or leaves the open one as it is. */
    fun showSettings() {
        if (windows.none { it is SettingsWindow }) open(SettingsWindow(this))
    }

    fun showCompose(accountId: Long) =
        showCompose(ComposeWindowArg(com.ninefolders.hd3.domain.model.ComposeType.New, false, -1L, accountId))

    @Composable
    fun view(scope: ApplicationScope) {
        applicationScope = scope
        windows.forEach { key(it) { it.view() } }
    }

    fun exitApplication() {
        applicationScope?.exitApplication()
    }

    /**
     * Closing the main window on macOS only hides it (the dock reopens it) and answers false;
     * elsewhere it ends the program. Any other window is closed. True means the window is closed.
     */
    suspend fun exit(window: AppWindow<*>): Boolean {
        if (window is MainWindow && currentOs == OS.MAC) return false
        windows.remove(window)
        if (window is MainWindow) exitApplication()
        return true
    }
}
