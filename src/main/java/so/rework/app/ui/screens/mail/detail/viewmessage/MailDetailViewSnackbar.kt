/*
 * Exposes one shared composable slot that renders the given OxSnackbarData by passing it to
 * OxSnackbar.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.runtime.Composable

import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarData

private val snackbar: @Composable (OxSnackbarData) -> Unit = {
    OxSnackbar(it)
}
internal fun MailDetailViewSnackbar() = snackbar
