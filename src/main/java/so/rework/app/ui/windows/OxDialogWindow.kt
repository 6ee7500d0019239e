/*
 * Opens a DialogWindow whose content gets the app font family and RendaVanTheme, the same wrapping
 * AppWindow's Delegate gives full windows.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily

/**
 * A dialog in a window of its own, themed like the program's windows.
 */
@Composable
fun OxDialogWindow(
    onCloseRequest: () -> Unit,
    state: DialogState,
    title: String,
    resizable: Boolean = true,
    content: @Composable DialogWindowScope.() -> Unit,
) {
    DialogWindow(onCloseRequest = onCloseRequest, state = state, title = title, resizable = resizable) {
        // Provided outside RendaVanTheme so anything inside that reads LocalRendaVanFontFamily,
        // such as RendaVanTypography, finds it.
        CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
            RendaVanTheme { content() }
        }
    }
}
