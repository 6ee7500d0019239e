/*
 * Two small dialogs for answering a meeting request: one edits a comment, the other a proposed
 * start and end. Each component keeps its text in a private MutableStateFlow exposed read-only.
 * The dialog collects that flow and feeds every keystroke back through an update method. The
 * confirm and cancel buttons call send or dismiss, which hand the current values to the callbacks
 * given at construction.
 */
package so.rework.app.ui.screens.calendar.meetingResponse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.compose_send
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog

/** The answer to a meeting request, with a comment the user may edit before it is sent. */
class EditTheResponseComponent(
    val title: String,
    private val onSend: (comment: String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Starts empty, so confirming without typing sends an empty comment.
     */
    private val _comment = MutableStateFlow("")
    val comment: StateFlow<String> = _comment.asStateFlow()

    fun updateComment(text: String) {
        _comment.value = text
    }

    /**
     * Reads the value at click time, so the callback gets the text last typed.
     */
    fun send() = onSend(_comment.value)

    fun dismiss() = onDismiss()
}

@Composable
fun EditTheResponseDialog(component: EditTheResponseComponent) {
    // Recomposes on every change, so the field always shows the flow's current text.
    val comment by component.comment.collectAsState()
    OxBasicAlertDialog(
        title = component.title,
        confirmText = stringResource(Res.string.compose_send),
        onConfirmRequest = component::send,
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::dismiss,
        text = { OutlinedTextField(comment, component::updateComment, minLines = 3) },
    )
}

/** A new time for a meeting request ("yyyy-MM-dd HH:mm" start and end), sent to its organizer. */
class ProposeNewTimeComponent(
    val title: String,
    start: String,
    end: String,
    private val onSend: (start: String, end: String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Seeded with the texts passed in. send hands both strings over exactly as typed, with no
     * parsing here.
     */
    private val _start = MutableStateFlow(start)
    val start: StateFlow<String> = _start.asStateFlow()
    private val _end = MutableStateFlow(end)
    val end: StateFlow<String> = _end.asStateFlow()

    fun updateStart(text: String) {
        _start.value = text
    }

    fun updateEnd(text: String) {
        _end.value = text
    }

    /**
     * Both values are read together at the moment of sending.
     */
    fun send() = onSend(_start.value, _end.value)

    fun dismiss() = onDismiss()
}

@Composable
fun ProposeNewTimeDialog(component: ProposeNewTimeComponent) {
    val start by component.start.collectAsState()
    val end by component.end.collectAsState()
    OxBasicAlertDialog(
        title = component.title,
        confirmText = stringResource(Res.string.compose_send),
        onConfirmRequest = component::send,
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::dismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Single-line fields for the start and end texts. Each edit replaces the whole
                // value in its flow.
                OutlinedTextField(start, component::updateStart, singleLine = true)
                OutlinedTextField(end, component::updateEnd, singleLine = true)
            }
        },
    )
}
