package so.rework.app.ui.screens.base.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import so.rework.app.ui.components.dialogs.OxAlertDialog
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.screens.base.component.UserActionDialogComponent

/**
 * Draws the component's pending dialog; its confirm button answers Ok, its dismiss button or
 * closing it answers Cancel.
 */
@Composable
fun UserActionDialogView(component: UserActionDialogComponent) {
    val dialog = component.userActionDialog.collectAsState().value ?: return
    OxAlertDialog(
        dialog = dialog,
        onDismissRequest = { component.onUserAction(DialogUserAction.Cancel) },
        onConfirmRequest = { component.onUserAction(DialogUserAction.Ok) },
    )
}
