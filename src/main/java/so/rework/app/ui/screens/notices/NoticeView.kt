/*
 * Shows the component's current notice as an alert dialog with its title and message, and nothing
 * while there is none. Both OK and dismissal call onDismiss, so either way the notice is recorded
 * as closed and the next one appears.
 */
package so.rework.app.ui.screens.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxAlertDialog

@Composable
fun NoticeView(component: NoticeComponent) {
    val notice by component.notice.collectAsState()
    notice?.let {
        OxAlertDialog(
            confirmText = stringResource(Res.string.ok),
            onConfirmRequest = component::onDismiss,
            onDismissRequest = component::onDismiss,
            title = it.title,
            text = it.message,
        )
    }
}
