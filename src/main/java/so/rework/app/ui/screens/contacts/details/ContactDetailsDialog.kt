/*
 * Shows the same ContactDetailView inside an alert dialog, so the dialog reads the component's
 * contact flow. Both the OK button and an outside dismiss call onDismiss, which leaves removing
 * the dialog to the component's callback.
 */
package so.rework.app.ui.screens.contacts.details

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog

/** The detail of one contact in a dialog (e.g. a mail's sender); OK or closing dismisses it. */
@Composable
fun ContactDetailsDialog(component: ContactDetailComponent) {
    OxBasicAlertDialog(
        confirmText = stringResource(Res.string.ok),
        onConfirmRequest = component::onDismiss,
        onDismissRequest = component::onDismiss,
        text = {
            Box(Modifier.widthIn(min = 320.dp).heightIn(max = 480.dp)) {
                // The Box keeps the detail at least 320 dp wide and at most 480 dp tall.
                ContactDetailView(component)
            }
        },
    )
}
