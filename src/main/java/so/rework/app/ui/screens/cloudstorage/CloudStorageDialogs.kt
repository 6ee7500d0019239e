/*
 * Keeps the cloud storage session token for the run and provides two dialogs that only render
 * state held elsewhere. The folder picker lists the names from its component and passes a click or
 * a dismissal back to it. The sign-in dialog shows the login component's user id and password
 * flows as text fields and sends each edit and button press back to that component. Neither dialog
 * keeps state of its own, so closing or changing them is up to whoever owns the components.
 */
package so.rework.app.ui.screens.cloudstorage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.select_folder
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.screens.settings.services.directcloud.CloudStorageLoginComponent

/** The cloud storage sign-in of this run: its session token once the user has signed in. */
object CloudStorageSession {
    /**
     * Volatile, so a token written on one thread is seen by reads on another; there is no atomic
     * check-then-set, so two writers simply replace each other's value.
     */
    @Volatile
    var token: String? = null
}

/** The folders of cloud storage to pick one from; [onPick] gets the chosen name. */
class CloudStoragePickerComponent(
    val files: List<String>,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Both methods only call the callbacks given at construction and change no state here, so
     * hiding the dialog is the caller's job.
     */
    fun pick(name: String) = onPick(name)

    fun dismiss() = onDismiss()
}

@Composable
fun CloudStoragePickerDialog(component: CloudStoragePickerComponent) {
    OxBasicAlertDialog(
        title = stringResource(Res.string.select_folder),
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::dismiss,
        text = {
            Column {
                // Each name becomes a full-width clickable row, and the click hands over only the
                // name, not its position in the list.
                component.files.forEach { name ->
                    Text(name, Modifier.fillMaxWidth().clickable { component.pick(name) }.padding(8.dp))
                }
            }
        },
    )
}

@Composable
fun CloudStorageLoginDialog(component: CloudStorageLoginComponent) {
    // Collected as state so each change to the flows recomposes the fields with the new text.
    val userId by component.userId.collectAsState()
    val password by component.password.collectAsState()
    OxBasicAlertDialog(
        confirmText = stringResource(Res.string.ok),
        onConfirmRequest = component::login,
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::dismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fields are controlled: they show only what the flows hold, so typed text
                // appears once the update method has written it back.
                OutlinedTextField(userId, component::updateUserId, singleLine = true)
                OutlinedTextField(password, component::updatePassword, singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        },
    )
}
