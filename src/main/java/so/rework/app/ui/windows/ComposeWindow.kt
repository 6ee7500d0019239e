/*
 * Hosts one message editor in a window built from a DefaultComposeComponent for arg, titled by the
 * component's subject. Closing goes through AppRouter.exit in two ways. A user close request
 * launches exit in the window's coroutine scope. The component setting isClosed both runs exit
 * from the LaunchedEffect and makes Delegate stop drawing the window.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.composer_new_mail
import com.arkivanov.decompose.DefaultComponentContext
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.compose.ComposeComponent
import so.rework.app.ui.screens.compose.ComposeView
import so.rework.app.ui.screens.compose.DefaultComposeComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.windowSize

/** A window that writes one message (new, reply, reply all, forward) as [arg] says. */
class ComposeWindow(
    arg: ComposeWindowArg,
    appRouter: AppRouter,
) : AppWindow<ComposeComponent>(appRouter, { lifecycle ->
    DefaultComposeComponent(DefaultComponentContext(lifecycle), arg)
}) {
    @Composable
    override fun view() {
        // Close requests arrive outside a coroutine, so the suspending exit is launched in this
        // scope.
        val scope = rememberCoroutineScope()
        val isClosed by rootComponent.isClosed.collectAsState()
        val subject by rootComponent.subject.collectAsState()
        val windowState = rememberWindowState(size = DpSize(720.dp, 640.dp))
        // Keyed by isClosed, so exit runs once when it turns true and is not repeated on later
        // recompositions.
        LaunchedEffect(isClosed) {
            if (isClosed) appRouter.exit(this@ComposeWindow)
        }
        delegate.view(
            isResizable = true,
            windowTitle = subject.ifBlank { stringResource(Res.string.composer_new_mail) },
            exitApplication = false,
            windowClose = isClosed,
            isOpen = true,
            isVisible = true,
            alwaysOnTop = false,
            alwaysOpenNewWindow = true,
            windowMinSize = RendaVanTheme.windowSize.minimumMailComposition,
            windowState = windowState,
            onCloseRequest = { scope.launch { appRouter.exit(this@ComposeWindow) } },
            onStart = {},
            menuComposable = {},
            onPreviewKeyEvent = { false },
        ) {
            ComposeView(rootComponent)
        }
    }
}
