/*
 * Shows a read-only dialog listing one message's header fields. MessageDetailsDialogComponent
 * computes the label and value pairs once, at construction: the sender as fromName followed by the
 * address in angle brackets, with either part left out when null; To and Cc only when they are not
 * empty; the date in the JVM locale's FULL date and LONG time style; the Message-ID only when
 * present; and the size as the mime data's length in bytes. The composable lays these out in two
 * columns inside a SelectionContainer, so the values can be selected and copied. OK and dismissal
 * both call the same onDismiss.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.compose_cc
import app.rendavan.desktop.desktop.generated.resources.compose_subject
import app.rendavan.desktop.desktop.generated.resources.compose_to
import app.rendavan.desktop.desktop.generated.resources.date_label
import app.rendavan.desktop.desktop.generated.resources.message_details
import app.rendavan.desktop.desktop.generated.resources.message_id_label
import app.rendavan.desktop.desktop.generated.resources.message_size
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.thread_from
import com.ninefolders.hd3.domain.entity.MessageEntity
import java.text.DateFormat
import java.util.Date
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.theme.RendaVanTheme

/** The header fields of one message, for the message details dialog ([message] null when it is gone). */
class MessageDetailsDialogComponent(
    val message: MessageEntity?,
    private val onDismiss: () -> Unit,
) {
    /** Label and value of each field the message has. */
    val fields: List<Pair<StringResource, String>> = message?.let { m ->
        listOfNotNull(
            Res.string.thread_from to listOfNotNull(m.fromName, m.fromAddress?.let { "<$it>" }).joinToString(" "),
            m.to.takeIf { it.isNotEmpty() }?.let { Res.string.compose_to to it.joinToString(", ") },
            m.cc.takeIf { it.isNotEmpty() }?.let { Res.string.compose_cc to it.joinToString(", ") },
            Res.string.compose_subject to m.subject,
            Res.string.date_label to DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(Date(m.timestamp)),
            m.messageId?.let { Res.string.message_id_label to it },
            Res.string.message_size to "${m.mime.size} B",
        )
    }.orEmpty()

    fun dismiss() = onDismiss()
}

/**
 * Values are taken from the component as it was built; a later change to the message is not shown.
 */
@Composable
fun MessageDetailsDialog(component: MessageDetailsDialogComponent) {
    OxBasicAlertDialog(
        title = stringResource(Res.string.message_details),
        confirmText = stringResource(Res.string.ok),
        onConfirmRequest = component::dismiss,
        onDismissRequest = component::dismiss,
        text = {
            SelectionContainer {
                // Rows follow the order of fields; with a null message the list is empty, and only
                // the title and the OK button are shown.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    component.fields.forEach { (label, value) ->
                        Row {
                            // A fixed 96dp label column keeps the values aligned; a longer label
                            // wraps inside that width.
                            Text(stringResource(label), modifier = Modifier.width(96.dp), style = RendaVanTheme.typography.labelMedium)
                            Text(value, style = RendaVanTheme.typography.labelMedium)
                        }
                    }
                }
            }
        },
    )
}
