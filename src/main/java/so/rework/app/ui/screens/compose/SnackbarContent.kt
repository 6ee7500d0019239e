/*
 * Turns each OxSnackbarData it receives into an OxSnackbar composable.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.runtime.Composable
import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarData

private val snackbarContent: @Composable (OxSnackbarData) -> Unit =
    { data -> OxSnackbar(data) }
