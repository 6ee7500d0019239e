package so.rework.app.ui.screens.calendar

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.theme.RendaVanTheme

/** The calendar's search field: Enter searches the events' texts, the cross clears the search. */
@Composable
fun CalendarSearchBar(modifier: Modifier = Modifier, component: CalendarPaneComponent) {
    val searchState by component.searchState.collectAsState()
    Row(modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Search, null, Modifier.size(20.dp), tint = Color(0xFFF5F5F5))
        OxOutlinedTextField(
            value = searchState.query,
            onValueChange = component::onSearchQueryChange,
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(horizontal = 8.dp)
                .onPreviewKeyEvent {
                    when {
                        it.type != KeyEventType.KeyDown -> false
                        it.key == Key.Enter -> { component.onSearch(); true }
                        it.key == Key.Escape -> { component.onClearSearch(); true }
                        else -> false
                    }
                },
            textStyle = RendaVanTheme.typography.bodyMedium,
            placeholder = { Text("Search events") },
        )
        if (searchState.query.isNotEmpty() || searchState.activate) {
            OxIconButton(onClick = component::onClearSearch) {
                Icon(Icons.Default.Close, "Clear", tint = Color(0xFFF5F5F5))
            }
        }
    }
}
