/*
 * Draws a single centred line of secondary-coloured text in a full-width box padded by 24 dp. The
 * contact detail uses it when no contact is selected.
 */
package so.rework.app.ui.screens.contacts.details.tabs.email

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/** A centred grey line saying a list has nothing to show. */
@Composable
fun EmptyView(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, style = RendaVanTheme.typography.labelLarge.copy(color = RendaVanTheme.colorScheme.secondaryText))
    }
}
