/*
 * Base for the program's windows. Each window builds its root component once, on the Swing event
 * thread, against a LifecycleRegistry it owns, and subclasses draw through delegate. Delegate.view
 * draws nothing while the window is exiting, closed or not open. Otherwise it ties the registry to
 * the window state with LifecycleController and opens a Compose Window. That window provides the
 * font family, window scope and window size class, then applies RendaVanTheme to the content.
 */
package so.rework.app.ui.windows

import androidx.compose.material3.windowsizeclass.LocalWindowScope
import androidx.compose.material3.windowsizeclass.LocalWindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.arkivanov.decompose.extensions.compose.lifecycle.LifecycleController
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import java.awt.Dimension
import javax.swing.SwingUtilities
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily

/**
 * A window of the program: its root component lives as long as the window, driven by the window's
 * lifecycle, and [delegate] draws the real window around the content.
 */
abstract class AppWindow<T : Any>(
    val appRouter: AppRouter,
    factory: (Lifecycle) -> T,
) {
    private val lifecycle = LifecycleRegistry()

    // Decompose components are built on the UI thread.
    val rootComponent: T = if (SwingUtilities.isEventDispatchThread()) {
        // Already on the event thread, so the factory runs directly; calling invokeAndWait from
        // that thread would throw.
        factory(lifecycle)
    } else {
        var component: T? = null
        // invokeAndWait blocks until the factory has run, so component is set before the next line
        // reads it; an exception in the factory comes back wrapped and fails the constructor.
        SwingUtilities.invokeAndWait { component = factory(lifecycle) }
        component!!
    }

    protected val delegate = Delegate()

    @Composable
    abstract fun view()

    open suspend fun showWindow() {}

    inner class Delegate {
        @Composable
        fun view(
            isResizable: Boolean,
            windowTitle: String,
            exitApplication: Boolean,
            windowClose: Boolean,
            isOpen: Boolean,
            isVisible: Boolean,
            alwaysOnTop: Boolean,
            alwaysOpenNewWindow: Boolean,
            windowMinSize: Dimension,
            windowState: WindowState,
            onCloseRequest: () -> Unit,
            onStart: @Composable (ComposeWindow) -> Unit,
            menuComposable: @Composable FrameWindowScope.() -> Unit,
            onPreviewKeyEvent: (KeyEvent) -> Boolean,
            composable: @Composable () -> Unit,
        ) {
            // Returning before Window takes it out of the composition, so an open window is
            // disposed once any of these flags flips.
            if (exitApplication || windowClose || !isOpen) return
            LifecycleController(lifecycle, windowState)
            Window(
                onCloseRequest = onCloseRequest,
                state = windowState,
                visible = isVisible,
                title = windowTitle,
                resizable = isResizable,
                alwaysOnTop = alwaysOnTop,
                onPreviewKeyEvent = onPreviewKeyEvent,
            ) {
                // Set on the AWT window because Compose's Window call has no minimum-size
                // parameter; it is reapplied only when windowMinSize changes.
                LaunchedEffect(windowMinSize) { window.minimumSize = windowMinSize }
                onStart(window)
                menuComposable()
                // A menu bar added while the window is showing appears only after a new layout.
                LaunchedEffect(isResizable) { window.revalidate() }
                CompositionLocalProvider(
                    LocalRendaVanFontFamily provides appFontFamily,
                    LocalWindowScope provides this,
                    LocalWindowSizeClass provides WindowSizeClass.calculateFromSize(windowState.size),
                ) {
                    RendaVanTheme(content = composable)
                }
            }
        }
    }
}
