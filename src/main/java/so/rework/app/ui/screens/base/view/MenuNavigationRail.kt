/*
 * Builds the main window's navigation rail from the component's dock items, which it reads from a
 * StateFlow. The open pane comes from the Decompose panelSlot. A click only calls showPane. The
 * highlight follows panelSlot, so an entry is marked only after the component has changed the
 * slot.
 */
package so.rework.app.ui.screens.base.view

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.AppMainPanePaneComponent
import so.rework.app.ui.screens.AppPaneView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The main window's pane switcher: one entry a pane, with its unread count, the open pane marked.
 */
@Composable
fun MenuNavigationRail(component: AppMainPanePaneComponent) {
    // Collected as Compose state, so the rail redraws when the list or any badge count changes.
    val items by component.dockItems.collectAsState()
    // subscribeAsState turns the Decompose Value into Compose State for as long as the rail is
    // composed.
    val stack by component.panelSlot.subscribeAsState()
    // This is a precondition: the active configuration must be an AppPaneView, or the cast throws
    // ClassCastException during composition.
    val active = (stack.active.configuration as AppPaneView).appPane
    NavigationRail(
        modifier = Modifier.fillMaxHeight(),
        containerColor = RendaVanTheme.colorScheme.mainContainerBackground,
    ) {
        // One rail entry is drawn for each dock item, in list order.
        items.forEach { item ->
            val label = stringResource(item.label)
            // The selection is compared by appPane, so two items with the same pane would both
            // show as selected. The badge is hidden at 0 or below, shows the number from 1 to 99,
            // and shows "99+" from 100 up.
            NavigationRailItem(
                selected = item.appPane == active,
                onClick = { component.showPane(item.appPane) },
                icon = {
                    BadgedBox(badge = {
                        if (item.badgeCount > 0) Badge { Text(if (item.badgeCount > 99) "99+" else "${item.badgeCount}") }
                    }) {
                        // The label text also serves as the icon's content description for
                        // accessibility.
                        Icon(painterResource(item.icon), contentDescription = label, modifier = Modifier.size(22.dp))
                    }
                },
                label = { Text(label, style = RendaVanTheme.typography.labelSmall) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = RendaVanTheme.colorScheme.primaryHighlight,
                    selectedTextColor = RendaVanTheme.colorScheme.primaryHighlight,
                    unselectedIconColor = RendaVanTheme.colorScheme.toolbarIconTint,
                    unselectedTextColor = RendaVanTheme.colorScheme.secondaryText,
                ),
            )
        }
    }
}
