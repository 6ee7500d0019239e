/*
 * Shows every sync failure held by an ErrorDialogComponent in one alert dialog. The list comes
 * from the component's errors flow as Compose state, so the dialog redraws whenever that flow
 * emits. Each entry puts the account address above either the server's message or a localized text
 * picked by the failure type.
 */
package so.rework.app.ui.screens.base.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.sync_error_authentication
import app.rendavan.desktop.desktop.generated.resources.sync_error_network
import app.rendavan.desktop.desktop.generated.resources.sync_error_server
import app.rendavan.desktop.desktop.generated.resources.sync_errors
import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.screens.base.ErrorDialogComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Each failed sync: the account, then the server's message or, without one, what kind of failure it was.
 */
@Composable
fun ErrorListDialog(component: ErrorDialogComponent) {
    // collectAsState subscribes only while the dialog is in the composition, and the current list
    // is read again on each recomposition.
    val errors = component.errors.collectAsState().value
    // Confirm and dismiss both call onDismiss, so the dialog has no separate accept path and OK
    // only closes it.
    OxBasicAlertDialog(
        confirmText = stringResource(Res.string.ok),
        onConfirmRequest = component::onDismiss,
        onDismissRequest = component::onDismiss,
        title = stringResource(Res.string.sync_errors),
    ) {
        // The height is capped at 320 dp, so a long list scrolls inside the dialog instead of
        // growing it. An empty list leaves only the title and the OK button.
        LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(errors) { error ->
                Column {
                    Text(error.emailAddress, style = RendaVanTheme.typography.titleSmall, color = RendaVanTheme.colorScheme.primaryText)
                    // Elvis only tests for null, so a non-null message wins even when it is empty.
                    Text(
                        error.message ?: stringResource(
                            when (error.type) {
                                // Used as an expression, this when must be exhaustive, so any new
                                // NotifySyncError type needs its own string here before the code
                                // compiles.
                                NotifySyncError.NetworkNotConnectedError -> Res.string.sync_error_network
                                NotifySyncError.AuthenticationError -> Res.string.sync_error_authentication
                                NotifySyncError.ServerError -> Res.string.sync_error_server
                            }
                        ),
                        style = RendaVanTheme.typography.alertDialogText,
                        color = RendaVanTheme.colorScheme.secondaryText,
                    )
                }
            }
        }
    }
}
