/*
 * Builds the settings window. The base AppWindow creates a SettingsComponent from the lifecycle it
 * is given, and view() passes that component's SettingsView to the delegate along with a fixed set
 * of window options. A close request does not end the program: it launches appRouter.exit for this
 * window only.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.settings
import com.arkivanov.decompose.DefaultComponentContext
import java.awt.Dimension
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.settings.SettingsComponent
import so.rework.app.ui.screens.settings.SettingsView

/**
 * The settings window: the settings pages with a list to switch between them. Closing it closes
 * the window only.
 */
class SettingsWindow(appRouter: AppRouter) : AppWindow<SettingsComponent>(appRouter, { lifecycle ->
    SettingsComponent(DefaultComponentContext(lifecycle))
}) {
    @Composable
    override fun view() {
        val scope = rememberCoroutineScope()
        // Starts at 880×640 dp. rememberWindowState keeps the state across recompositions, so a
        // size the user drags to is not reset on the next recomposition.
        val windowState = rememberWindowState(size = DpSize(880.dp, 640.dp))
        delegate.view(
            isResizable = true,
            windowTitle = stringResource(Res.string.settings),
            exitApplication = false,
            windowClose = false,
            isOpen = true,
            isVisible = true,
            alwaysOnTop = false,
            alwaysOpenNewWindow = false,
            windowMinSize = Dimension(640, 480),
            windowState = windowState,
            onCloseRequest = { scope.launch { appRouter.exit(this@SettingsWindow) } },
            onStart = {},
            menuComposable = {},
            onPreviewKeyEvent = { false },
            composable = { SettingsView(rootComponent) },
        )
    }
}
