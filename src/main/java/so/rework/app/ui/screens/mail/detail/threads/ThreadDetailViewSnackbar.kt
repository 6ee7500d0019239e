/*
 * Wraps OxSnackbar in a composable lambda that takes the OxSnackbarData to show and passes it on
 * unchanged.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.runtime.Composable

import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarData

val threadDetailViewSnackbar = @Composable { oxSnackbarData: OxSnackbarData ->
    OxSnackbar(snackbarData = oxSnackbarData)
}
