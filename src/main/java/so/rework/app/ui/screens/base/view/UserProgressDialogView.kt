/*
 * Draws a progress dialog only while the component's progressDialog is in the Loading state; any
 * other state draws nothing.
 */
package so.rework.app.ui.screens.base.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import so.rework.app.ui.components.dialogs.OxProgressDialog
import so.rework.app.ui.model.ProgressDialogState
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent

/**
 * Draws the component's progress dialog while it is loading; Cancel cancels the loading.
 */
@Composable
fun UserProgressDialogView(component: ProgressBehaviorComponent) {
    // With as? and the elvis return, null and every non-Loading state skip the dialog entirely.
    val state = component.progressDialog.collectAsState().value as? ProgressDialogState.Loading ?: return
    // An empty title is passed as null. onCancel checks cancelable again before it calls
    // cancelLoading.
    OxProgressDialog(
        title = state.title.ifEmpty { null },
        text = state.subTitle,
        cancelable = state.cancelable,
        modal = state.modal,
        onCancel = { if (state.cancelable) component.cancelLoading() },
    )
}
