/*
 * Shows the component's current error in an OxErrorDialog and draws nothing while errorDialog
 * holds null.
 */
package so.rework.app.ui.screens.base.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import so.rework.app.ui.components.dialogs.OxErrorDialog
import so.rework.app.ui.screens.base.component.ErrorBehaviorComponent

/**
 * Draws the component's error until the user closes it.
 */
@Composable
fun OxErrorDialogView(component: ErrorBehaviorComponent) {
    val error = component.errorDialog.collectAsState().value ?: return
    // The dialog goes away only once errorDialog emits null again.
    OxErrorDialog(error = error, onOk = component::closeError)
}
