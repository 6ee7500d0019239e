/*
 * Binds the calendar search field to the pane component's search state. Typed text updates or
 * clears the query, and Enter and Escape are caught in the preview pass before the text field
 * handles them.
 */
package so.rework.app.ui.screens.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import so.rework.app.ui.components.edittext.OxSearchTextField

/** The calendar's search field: Enter searches the events' texts; Escape or the cross clears the search. */
@Composable
fun CalendarSearchBar(modifier: Modifier = Modifier, component: CalendarPaneComponent) {
    val searchState by component.searchState.collectAsState()
    // Emptying the text calls onClearSearch instead of sending an empty query.
    OxSearchTextField(
        searchState.query,
        { if (it.isEmpty()) component.onClearSearch() else component.onSearchQueryChange(it) },
        "Search events",
        modifier.onPreviewKeyEvent {
            when {
                // Only key-down counts, so each press acts once; key-up and every other key pass
                // on unhandled.
                it.type != KeyEventType.KeyDown -> false
                // Returning true consumes the key, so the text field never receives the Enter
                // itself.
                it.key == Key.Enter -> { component.onSearch(); true }
                it.key == Key.Escape -> { component.onClearSearch(); true }
                else -> false
            }
        },
    )
}
