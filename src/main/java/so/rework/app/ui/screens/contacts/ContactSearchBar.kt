package so.rework.app.ui.screens.contacts

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.search_contacts
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.model.SearchState

/** The contacts pane's search field in the title row; it filters the shown list as one types. */
@Composable
fun ContactSearchBar(modifier: Modifier, component: CompanyContactsPaneComponent) {
    val state by component.searchState.collectAsState()
    val query = (state as? SearchState.ContactSearchState)?.query.orEmpty()
    OutlinedTextField(
        value = query,
        onValueChange = component::onSearchQueryChange,
        modifier = modifier.height(48.dp).testTag("contactSearch"),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        placeholder = { Text(stringResource(Res.string.search_contacts)) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                OxIconButton(onClick = { component.onSearchQueryChange("") }) { Icon(Icons.Default.Close, contentDescription = "clear") }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
    )
}
