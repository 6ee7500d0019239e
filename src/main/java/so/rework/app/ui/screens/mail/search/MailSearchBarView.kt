/*
 * Binds the mail pane's search state to a search text field. The field shows the query only while
 * the state is a mail search, sends each edit to the component, and runs the search on Enter or on
 * the field's own search action. Focus changes are reported to the component's focus observer
 * under the search bar's id.
 */
package so.rework.app.ui.screens.mail.search

import androidx.compose.runtime.getValue
import so.rework.app.ui.components.edittext.OxSearchTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.search_mail
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.screens.mail.MailPaneComponent

/** The mail search field in the title row: Enter searches the open account's mail; clearing ends the search. */
@Composable
fun MailSearchBarView(modifier: Modifier, component: MailPaneComponent) {
    // Collected as Compose state so the field redraws whenever the component replaces the search
    // state.
    val state by component.searchState.collectAsState()
    // Any other kind of search state, or none, shows an empty field.
    val query = (state as? SearchState.MailSearchState)?.query.orEmpty()
    OxSearchTextField(
        query = query,
        onQueryChange = component::onSearchQueryChange,
        placeholder = stringResource(Res.string.search_mail),
        modifier = modifier.testTag("mailSearch")
            .onFocusChanged {
                // Both gaining and losing focus are reported, so the observer can tell when the
                // search bar holds focus.
                if (it.isFocused) component.focusObserver.onFocusGained(FocusedId.SearchBar)
                else component.focusObserver.onFocusLost(FocusedId.SearchBar)
            }
            .onPreviewKeyEvent {
                // Only the key-down of Enter is consumed and starts a search; the key-up and every
                // other key return false and go on to the text field.
                if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { component.onSearch(); true } else false
            },
        onSearch = component::onSearch,
    )
}
