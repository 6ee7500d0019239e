/*
 * Holds the checked-conversation count and two callbacks, and draws them centered: a title with
 * the count, a button for each of four fixed toolbar actions, and a cancel button. The component
 * keeps no state of its own; the caller supplies the count flow and handles every button through
 * onAction or onClear.
 */
package so.rework.app.ui.screens.mail.detail.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.n_selected
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.theme.RendaVanTheme

/** What the detail slot shows while several conversations are checked: their count and actions on them. */
class MailSelectionComponent(
    val count: StateFlow<Int>,
    val onAction: (EmailToolbarAction) -> Unit,
    val onClear: () -> Unit,
)

@Composable
fun MailSelectionView(component: MailSelectionComponent) {
    /**
     * Collected so the title follows the selection as rows are checked or unchecked.
     */
    val count by component.count.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The count is passed as text into the n_selected string resource.
        Text(stringResource(Res.string.n_selected, count.toString()), style = RendaVanTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Always the same four actions in this order; a button's label falls back to the enum
            // name when its toolbarName is empty.
            listOf(EmailToolbarId.Delete, EmailToolbarId.MoveToArchive, EmailToolbarId.MarkAsRead, EmailToolbarId.Move).forEach { id ->
                TextButton(onClick = { component.onAction(id.toAction()) }) { Text(id.toolbarName.ifEmpty { id.name }) }
            }
            // Cancel sends no action; it only calls onClear.
            TextButton(onClick = component.onClear) { Text(stringResource(Res.string.cancel)) }
        }
    }
}
