/*
 * Draws the dashboard pane and its search bar from a DashboardPaneComponent. The pane shows the
 * web view's browser inside a rounded card, with the web view's dialog view composed beside it.
 * The search bar sends each keystroke through component.search, which reloads the filtered page.
 * It hands focus to the pane on Enter or the down arrow.
 */
package so.rework.app.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.dashboard_search
import com.teamdev.jxbrowser.view.compose.BrowserView
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The dashboard page in its web view; the page's confirm() appears as the program's dialog.
 */
@Composable
fun DashboardPaneView(
    component: DashboardPaneComponent,
    modifier: Modifier = Modifier,
) {
    // Composed with the pane so that dialogs raised by the web view, such as the page's
    // confirmations, have a place to appear.
    UserActionDialogView(component.webViewComponent.userActionDialogComponent)

    // The outer box fills the pane with the container background and leaves no padding on the
    // start side.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RendaVanTheme.colorScheme.mainContainerBackground)
            .padding(top = 16.dp, end = 8.dp, bottom = 8.dp),
    ) {
        // Clipping before the background keeps the background inside the 8 dp rounded corners, and
        // the border is drawn with the same shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(RendaVanTheme.colorScheme.mainContentsBackground)
                .border(1.dp, RendaVanTheme.colorScheme.mainContainerOutline, RoundedCornerShape(8.dp)),
        ) {
            // The caller's modifier goes to the browser view, not to the outer boxes.
            BrowserView(component.webViewComponent.browser, modifier = modifier.fillMaxSize())
        }
    }
}

/**
 * Narrows the dashboard to the tasks holding the typed words; Enter or the down arrow moves the
 * focus into the dashboard.
 */
@Composable
fun DashboardSearchBar(
    modifier: Modifier = Modifier,
    component: DashboardPaneComponent,
    onFocusPane: () -> Unit,
) {
    // Collected as state, so both the field and the placeholder follow the component's query.
    val query by component.searchQuery.collectAsState()

    Box(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(RendaVanTheme.colorScheme.mainContentsBackground, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Each change goes straight to component.search, so every keystroke reloads the dashboard;
        // the field keeps no text state of its own.
        BasicTextField(
            value = query,
            onValueChange = { component.search(it) },
            singleLine = true,
            textStyle = RendaVanTheme.typography.bodyMedium.copy(color = RendaVanTheme.colorScheme.primaryText),
            cursorBrush = SolidColor(RendaVanTheme.colorScheme.primaryText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onFocusPane() }),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dashboard_search")
                .onPreviewKeyEvent {
                    // Enter and Down are handled in the preview pass and consumed on key down
                    // only, so the field never sees them. Key-up events and all other keys pass
                    // through, and the search action of the keyboard options leads to the same
                    // focus change.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.DirectionDown)) {
                        onFocusPane()
                        true
                    } else {
                        false
                    }
                },
            decorationBox = { inner ->
                if (query.isEmpty()) {
                    // Shown only while the query is empty, and drawn before the field's own text.
                    Text(stringResource(Res.string.dashboard_search), style = RendaVanTheme.typography.bodyMedium, color = RendaVanTheme.colorScheme.secondaryText)
                }
                inner()
            },
        )
    }
}
