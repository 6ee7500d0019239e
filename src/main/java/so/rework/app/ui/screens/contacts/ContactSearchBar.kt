/*
 * Binds the pane's search text field to the component. The shown query is read from searchState;
 * any state other than ContactSearchState shows an empty field. Every edit goes to
 * onSearchQueryChange, and the test tag lets UI tests find the field.
 */
package so.rework.app.ui.screens.contacts

import androidx.compose.runtime.getValue
import so.rework.app.ui.components.edittext.OxSearchTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.search_contacts
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.SearchState

/** The contacts pane's search field in the title row; it filters the shown list as one types. */
@Composable
fun ContactSearchBar(modifier: Modifier, component: CompanyContactsPaneComponent) {
    val state by component.searchState.collectAsState()
    // When the state is of another type or the query is null, orEmpty makes the field show "".
    val query = (state as? SearchState.ContactSearchState)?.query.orEmpty()
    OxSearchTextField(query, component::onSearchQueryChange, stringResource(Res.string.search_contacts), modifier.testTag("contactSearch"))
}
