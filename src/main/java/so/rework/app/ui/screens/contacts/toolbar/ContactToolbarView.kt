/*
 * Draws the contacts toolbar as a single 40dp row: optional company and personal tabs, then one
 * control for each menu action read from the component's viewData flow. Each action is drawn
 * according to its toolbarId. New becomes a labelled button, More an icon with a dropdown, Divider
 * a spaced vertical rule, and any other id that has an icon becomes a tooltip-wrapped icon button.
 * Clicks never change local state; they go back through ContactToolbarComponent.onMenuAction or
 * onSelectTab, and the redrawn toolbar reflects whatever the component emits next.
 */
package so.rework.app.ui.screens.contacts.toolbar

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.add_contact
import app.rendavan.desktop.desktop.generated.resources.empty_trash
import app.rendavan.desktop.desktop.generated.resources.new_contact
import app.rendavan.desktop.desktop.generated.resources.new_shared_contact

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.buttons.OxButton
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.buttons.OxIconButtonWithMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.tabs.OxTab
import so.rework.app.ui.components.tabs.OxTabScrollableRow
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.model.toolbar.ContactToolbarAction
import so.rework.app.ui.model.toolbar.ContactToolbarId
import so.rework.app.ui.model.toolbar.ContactToolbarViewData
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The showToolbar flag filters which actions are drawn but never hides the tabs, so a hidden
 * toolbar still shows the tabs (when enabled) and any New entries.
 */
@Composable
fun ContactToolbarView(
    toolbarComponent: ContactToolbarComponent,
    showToolbar: Boolean,
) {
    // Built once and never rebuilt, so this order defines the indices compared with
    // selectTab.value: company is index 0 and personal is index 1.
    val tabs = remember { listOf(CompanyContactTabMenu(), PersonalContactTabMenu()) }
    // Holds null until the flow provides view data, and recomposes on each new emission.
    val toolbarMenus by toolbarComponent.viewData.collectAsState()
    // Keyed on the emitted value, so the list is only re-read when viewData changes; while it is
    // null, onlyNewMenu keeps a New button on screen.
    val menus = remember(toolbarMenus) {
        toolbarMenus?.menus ?: ContactToolbarViewData.onlyNewMenu
    }
    // Queried on every recomposition rather than remembered, so the tabs appear or disappear with
    // whatever the component currently answers.
    val useContactsTabs = toolbarComponent.useContactsTab()

    val mousePositionSource = remember { MutableInteractionSource() }
    // The hover value is only used as the initial visibility of each tooltip state created below;
    // later changes do not affect a tooltip state that already exists.
    val isHovered = mousePositionSource.collectIsHoveredAsState()

    Row(
        modifier = Modifier.height(40.dp).fillMaxWidth()
            .padding(start = 0.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        // The 16dp spacer is drawn only together with the tabs, so without tabs the first action
        // starts at the row's start edge with no padding.
        if (useContactsTabs) {
            ContactsTabView(
                tabs = tabs,
                selectedTabIndex = toolbarComponent.selectTab.value,
                onSelectTab = toolbarComponent::onSelectTab
            )
            Spacer(modifier = Modifier.width(16.dp))
        }

        for (menu in menus) {
            // With the toolbar hidden, only the New button is shown
            if (!showToolbar && !(menu.toolbarId == ContactToolbarId.New)) {
                // For example, with showToolbar false and menus [New, Divider, More], the divider
                // and More are skipped and only the New button renders.
                continue
            }

            when (menu.toolbarId) {
                ContactToolbarId.New -> {
                    // New is drawn in its own composable so that its label can follow the
                    // component's current folder.
                    NewMenuView(toolbarComponent, menu)
                }

                ContactToolbarId.More -> {
                    // A More action without an icon renders nothing. Its menu has a single entry,
                    // Empty trash, and it is enabled only when the action itself is enabled.
                    menu.toolbarId.icon?.let { iconButton ->
                        OxIconButtonWithMenu(
                            contentDescription = menu.toolbarId.toolbarName,
                            icon = painterResource(resource = iconButton),
                            enabled = menu.enabled,
                            selected = false,
                            menuEnabled = menu.enabled,
                            showDropdownIcon = false
                        ) { dismiss ->
                            OxDropdownMenuItem(
                                text = stringResource(Res.string.empty_trash),
                                onClick = {
                                    dismiss.invoke()
                                    toolbarComponent.onMenuAction(ContactToolbarId.EmptyTrash)
                                })
                        }
                    }
                }

                // The 8dp spacers on both sides keep the rule visually separate from the
                // neighbouring buttons. Its colour comes from the toolbar id.
                ContactToolbarId.Divider -> {
                    Spacer(modifier = Modifier.width(8.dp))
                    VerticalDivider(
                        color = menu.toolbarId.color.toColor()
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                else -> {
                    // Any remaining id whose icon is null is skipped silently, so it takes no
                    // space in the row.
                    menu.toolbarId.icon?.let { iconButton ->
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            state = rememberTooltipState(
                                initialIsVisible = isHovered.value
                            ),
                            tooltip = {
                                PlainTooltip {
                                    Column {
                                        Text(
                                            text = menu.toolbarId.toolbarName,
                                            style = RendaVanTheme.typography.titleSmall
                                        )
                                    }
                                }
                            },
                        ) {
                            // The 40dp size matches the row height, and the click sends this
                            // entry's own toolbarId to the component.
                            OxIconButton(
                                onClick = {
                                    toolbarComponent.onMenuAction(menu.toolbarId)
                                },
                                modifier = Modifier.size(40.dp),
                                enabled = menu.enabled,
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center,
                                    modifier = Modifier.fillMaxSize()
                                ) {
                                    // The icon's contentDescription repeats the tooltip text, so
                                    // screen readers get the same label that hover shows.
                                    Icon(
                                        painter = painterResource(iconButton),
                                        contentDescription = menu.toolbarId.toolbarName,
                                        modifier = Modifier.size(24.dp)
                                            .align(Alignment.CenterHorizontally),
                                        tint = RendaVanTheme.colorScheme.toolbarPrimaryText
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the primary "new" button. Its label depends on the folder the component currently reports.
 */
@Composable
private fun NewMenuView(
    component: ContactToolbarComponent,
    menu: ContactToolbarAction
) {
    // Recomputed only when component.folder changes. A PersonalContactFolder yields new_contact,
    // and any other value yields new_shared_contact.
    val menuText by remember(component.folder) {
        derivedStateOf {
            if (component.folder is PersonalContactFolder) {
                Res.string.new_contact
            } else {
                Res.string.new_shared_contact
            }
        }
    }

    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top
    ) {
        // fillMaxHeight stretches the button to the 40dp row. The background colour comes from the
        // New id, and the wider end padding (24dp against 16dp) balances the icon on the left.
        OxButton(
            onClick = {
                component.onMenuAction(menu.toolbarId)
            },
            enabled = menu.enabled,
            modifier = Modifier
                .wrapContentWidth()
                .fillMaxHeight(),
            colors = ButtonDefaults.buttonColors(
                containerColor = menu.toolbarId.color.toColor(),
                contentColor = RendaVanTheme.colorScheme.toolbarPrimaryText
            ),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(start = 16.dp, end = 24.dp),
        ) {
            // The icon has no content description because the text label next to it already names
            // the action.
            Icon(
                painter = painterResource(Res.drawable.add_contact),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(menuText),
                style = RendaVanTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Stateless: the caller owns the selection and passes it in as an index, and a click reports a tab
 * type, not an index.
 */
@Composable
fun ContactsTabView(
    tabs: List<ContactsTabTypeMenu>,
    selectedTabIndex: Int,
    onSelectTab: (ContactsTabType) -> Unit,
) {
    // Passed through unchanged to both the row's indicator and each tab's selected check.
    val validTabIndex = selectedTabIndex
    Box(
        modifier = Modifier.wrapContentWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        OxTabScrollableRow(
            backgroundColor = RendaVanTheme.colorScheme.tabBackground,
            shape = RectangleShape,
            selectedTabIndex = validTabIndex
        ) {
            // A tab is highlighted when its position equals the index. For example, with
            // selectedTabIndex 1 and the list built above, the personal tab is active. Clicking
            // reports tab.tabType, so the caller has to map that type back to an index.
            tabs.forEachIndexed { index, tab ->
                OxTab(
                    text = stringResource(tab.titleResource),
                    activeColor = RendaVanTheme.colorScheme.font007AFF,
                    inactiveColor = RendaVanTheme.colorScheme.font666666,
                    selected = index == validTabIndex,
                    onClick = { onSelectTab(tab.tabType) }
                )
            }
        }
    }
}
