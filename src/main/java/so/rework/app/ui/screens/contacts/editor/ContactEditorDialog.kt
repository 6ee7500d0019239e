/*
 * Shows one of three dialogs based on the component's state: an error comes before the duplicate
 * list, and the duplicate list comes before the form. Each form field is bound to one of the
 * component's string flows, so typing updates the component directly and save reads those same
 * values. Every button calls a component method; the dialog keeps no state of its own.
 */
package so.rework.app.ui.screens.contacts.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.contact_company
import app.rendavan.desktop.desktop.generated.resources.contact_department
import app.rendavan.desktop.desktop.generated.resources.contact_job_title
import app.rendavan.desktop.desktop.generated.resources.contact_name
import app.rendavan.desktop.desktop.generated.resources.email
import app.rendavan.desktop.desktop.generated.resources.new_contact
import app.rendavan.desktop.desktop.generated.resources.new_shared_contact
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.save
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.screens.contacts.editor.sharedcontacts.SharedContactsDuplicateSaveDialog

/** The contact editor; a save that finds duplicates shows the duplicates dialog instead. */
@Composable
fun ContactEditorDialog(component: ContactEditorComponent) {
    // collectAsState recomposes whenever the component changes these flows, and that switches
    // which dialog is shown.
    val duplicates by component.duplicates.collectAsState()
    val error by component.error.collectAsState()
    val saving by component.saving.collectAsState()
    // The delegated property is copied into a local so the when branch can smart-cast it to a
    // non-null list.
    val found = duplicates
    when {
        // Because this is checked first, an error from either the form or the duplicates dialog
        // shows here. Dismissing it returns to whichever dialog the state then selects.
        error != null -> OxBasicAlertDialog(
            confirmText = stringResource(Res.string.ok),
            onConfirmRequest = component::onDismissError,
            onDismissRequest = component::onDismissError,
        ) { Text(error.orEmpty()) }

        // Shown while duplicates is non-null; each choice calls the component, which clears the
        // list only once its save succeeds.
        found != null -> SharedContactsDuplicateSaveDialog(
            duplicateUsers = found,
            getContactEntity = component::getContactEntity,
            onCreateNew = component::onCreateNew,
            onSelectUser = component::onSelectUser,
            onMergeUser = component::onMerge,
            onReplaceUser = component::onReplace,
            onShowContactDetails = component::onShowContactDetails,
            onCancelRequest = component::onCancelDuplicates,
        )

        else -> OxBasicAlertDialog(
            title = stringResource(if (component.isPersonal) Res.string.new_contact else Res.string.new_shared_contact),
            confirmText = if (saving) null else stringResource(Res.string.save),
            onConfirmRequest = component::save,
            dismissText = stringResource(Res.string.cancel),
            onDismissRequest = component::onCancel,
            focusPrimaryButton = false,
        ) {
            // In this form the title names a personal or a shared contact, and the confirm text is
            // null while saving is true.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The test tags give UI tests a stable handle on each field.
                EditorField(Res.string.contact_name, component.name, "name")
                EditorField(Res.string.email, component.email, "email")
                EditorField(Res.string.contact_company, component.company, "company")
                // Department and job title are offered only for shared contacts; a personal save
                // would not store them.
                if (!component.isPersonal) {
                    EditorField(Res.string.contact_department, component.department, "department")
                    EditorField(Res.string.contact_job_title, component.jobTitle, "jobTitle")
                }
            }
        }
    }
}

/**
 * Two-way binding: the field shows the flow's value and writes each change back, which recomposes
 * it with the new text.
 */
@Composable
private fun EditorField(label: StringResource, state: MutableStateFlow<String>, tag: String) {
    val value by state.collectAsState()
    OutlinedTextField(
        value = value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}
