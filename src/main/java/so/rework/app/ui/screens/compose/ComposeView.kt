/*
 * Draws a compose component as one column. From top to bottom it shows the sending account and
 * Send, the To and Cc chip fields, the subject, one row per attachment with a remove button, any
 * send error, and the body, which fills the remaining height. Every value comes from the
 * component's state flows and every edit or click goes straight back to the component, so the view
 * holds no state of its own and any rule, such as when sending is allowed, is enforced by the
 * component.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.accessory_attachment
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.compose_cc
import app.rendavan.desktop.desktop.generated.resources.compose_send
import app.rendavan.desktop.desktop.generated.resources.compose_subject
import app.rendavan.desktop.desktop.generated.resources.compose_to
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.chiptextfield.OxOutlinedChipTextField
import so.rework.app.ui.components.chiptextfield.core.OxChip
import so.rework.app.ui.dropdrop.SourceChipTarget
import so.rework.app.ui.theme.RendaVanTheme

/** The compose window's content: recipients, subject, text, attachments and Send. */
@Composable
fun ComposeView(component: ComposeComponent) {
    // Each flow is collected as state, so any change from the component recomposes the view.
    val subject by component.subject.collectAsState()
    val body by component.body.collectAsState()
    val attachments by component.attachments.collectAsState()
    val sending by component.sending.collectAsState()
    val error by component.error.collectAsState()
    val account by component.account.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContentsBackground).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(account?.emailAddress.orEmpty(), style = RendaVanTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            // Enabled only when no send is running and an account is loaded, which are the same
            // conditions under which send() goes ahead.
            OxPrimaryButton(
                onClick = component::send,
                text = stringResource(Res.string.compose_send),
                enabled = !sending && account != null,
                modifier = Modifier.testTag("compose_send"),
            )
        }
        RecipientRow(stringResource(Res.string.compose_to)) {
            // Typed text becomes a chip through toChip, so text it cannot parse gives no chip. A
            // dropped contact uses its name as the label, or its email when the name is null.
            OxOutlinedChipTextField(component.to, component::toChip, Modifier.fillMaxWidth().testTag("compose_to"),
                sourceChipTarget = SourceChipTarget.To, onDropChip = { OxChip(it.name ?: it.email, it.email) })
        }
        RecipientRow(stringResource(Res.string.compose_cc)) {
            OxOutlinedChipTextField(component.cc, component::toChip, Modifier.fillMaxWidth().testTag("compose_cc"),
                sourceChipTarget = SourceChipTarget.Cc, onDropChip = { OxChip(it.name ?: it.email, it.email) })
        }
        // Single-line, so the subject cannot hold a line break typed here.
        OutlinedTextField(subject, component::setSubject, label = { Text(stringResource(Res.string.compose_subject)) },
            singleLine = true, modifier = Modifier.fillMaxWidth().testTag("compose_subject"))
        // Example: rawName "Invoice" is labelled "Invoice.eml"; without a rawName the file's own
        // name gets ".eml" added.
        attachments.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(Res.drawable.accessory_attachment), contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(8.dp))
                Text("${file.rawName ?: file.file.name}.eml", style = RendaVanTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // Removes this file from the component's list, and the next collection drops its
                // row.
                OxIconButton(onClick = { component.removeAttachment(file) }) {
                    Icon(painterResource(Res.drawable.close), contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
        // Shown only while non-null; the component clears it when the next send starts.
        error?.let { Text(it, color = RendaVanTheme.colorScheme.danger, style = RendaVanTheme.typography.bodyMedium) }
        // weight(1f) gives the body every bit of height the other rows leave over.
        OutlinedTextField(body, component::setBody, modifier = Modifier.fillMaxWidth().weight(1f).testTag("compose_body"))
    }
}

@Composable
private fun RecipientRow(label: String, field: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 56 dp label width lines up the To and Cc fields at the same horizontal start.
        Text(label, style = RendaVanTheme.typography.labelMedium, modifier = Modifier.width(56.dp))
        field()
    }
}
