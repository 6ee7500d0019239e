/*
 * Adapts OxSnackbar into a lambda taking OxSnackbarData, ready to pass as snackbar content.
 */
package so.rework.app.ui.screens

import androidx.compose.runtime.Composable
import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarData

internal val AppMainPaneSnackbar: @Composable (OxSnackbarData) -> Unit = {
    OxSnackbar(it)
}
