package so.rework.app.ui.screens.mail.search

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.search_mail
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.screens.mail.MailPaneComponent

/** The mail search field in the title row: Enter searches the open account's mail; clearing ends the search. */
@Composable
fun MailSearchBarView(modifier: Modifier, component: MailPaneComponent) {
    val state by component.searchState.collectAsState()
    val query = (state as? SearchState.MailSearchState)?.query.orEmpty()
    OutlinedTextField(
        value = query,
        onValueChange = component::onSearchQueryChange,
        modifier = modifier.height(48.dp).testTag("mailSearch")
            .onFocusChanged {
                if (it.isFocused) component.focusObserver.onFocusGained(FocusedId.SearchBar)
                else component.focusObserver.onFocusLost(FocusedId.SearchBar)
            }
            .onPreviewKeyEvent {
                if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { component.onSearch(); true } else false
            },
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        placeholder = { Text(stringResource(Res.string.search_mail)) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                OxIconButton(onClick = { component.onSearchQueryChange("") }) { Icon(Icons.Default.Close, contentDescription = "clear") }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { component.onSearch() }),
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
    )
}
