/*
 * Lays out the contacts pane: a 48 dp title row, then the folder drawer, the selected folder's
 * list and the selected contact's detail, with the editor and user-action dialogs drawn on top.
 * The component's list and editor slots decide what appears; when the list slot is empty, only the
 * title row is drawn, and it offers just the tab switcher. The window width picks the drawer
 * style. At 840 dp or more the drawer is docked; below that a menu button opens it over the lists.
 * One remembered drawerState is shared by the button, the shade and the drawer contents, and the
 * builder functions below receive it to open or close the drawer.
 */
package so.rework.app.ui.screens.contacts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.cash.paging.compose.collectAsLazyPagingItems
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import so.rework.app.extension.noRippleClickable
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.contacts.details.ContactDetailComponent
import so.rework.app.ui.screens.contacts.details.ContactDetailView
import so.rework.app.ui.screens.contacts.drawer.NavigationCompanyDrawer
import so.rework.app.ui.screens.contacts.drawer.NavigationCompanyDrawerComponent
import so.rework.app.ui.screens.contacts.editor.ContactEditorDialog
import so.rework.app.ui.screens.contacts.list.ContactListComponent
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactItem
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactListComponent
import so.rework.app.ui.screens.contacts.list.customer.component.CustomerListView
import so.rework.app.ui.screens.contacts.list.organization.OrganizationChartListComponent
import so.rework.app.ui.screens.contacts.list.organization.OrganizationContactItem
import so.rework.app.ui.screens.contacts.list.organization.component.OrganizationListView
import so.rework.app.ui.screens.contacts.list.personal.PersonalContactListComponent
import so.rework.app.ui.screens.contacts.list.personal.PersonalContactListView
import so.rework.app.ui.screens.contacts.toolbar.CompanyContactTabMenu
import so.rework.app.ui.screens.contacts.toolbar.ContactPaneActions
import so.rework.app.ui.screens.contacts.toolbar.ContactToolbarView
import so.rework.app.ui.screens.contacts.toolbar.ContactsTabView
import so.rework.app.ui.screens.contacts.toolbar.PersonalContactTabMenu
import so.rework.app.ui.theme.RendaVanTheme

/** Below this width the folder drawer folds away and opens over the lists. */
private val WideLayoutWidth = 840.dp

@Composable
fun CompanyContactsPaneView(component: CompanyContactsPaneComponent) {
    // subscribeAsState turns each child slot into Compose state, so when the component activates
    // or clears a child the pane recomposes.
    val listSlot by component.listSlot.subscribeAsState()
    val editorSlot by component.editorSlot.subscribeAsState()
    // This is null while the list slot holds no child, and every list-dependent branch below tests
    // it.
    val list = listSlot.child?.instance
    // The state is remembered across recompositions and starts Closed; it is only read for the
    // overlay drawer, but every close path writes to it.
    val drawerState = remember { mutableStateOf(DrawerValue.Closed) }

    BoxWithConstraints(Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContainerBackground)) {
        // For example, a 1000 dp window is wide: the drawer is docked and there is no menu button.
        // A 600 dp window is narrow: the button appears and the drawer opens over the lists.
        val wide = maxWidth >= WideLayoutWidth
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!wide) {
                    // Only narrow layouts show this button, and it is the only place in this
                    // function that sets the state to Open.
                    OxIconButton(onClick = { drawerState.value = DrawerValue.Open }, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.Default.Menu, contentDescription = "folders")
                    }
                }
                if (list != null) {
                    // The toolbar receives the list's own toolbarComponent, so its actions and
                    // selection apply to the list shown below.
                    ContactToolbarView(list.toolbarComponent, showToolbar = true)
                } else (component as? ContactPaneActions)?.let { pane ->
                    // With no list (a personal tab without folders) the tabs still lead back.
                    val tab by pane.selectedTab.collectAsState()
                    // tab.ordinal is used as the selected index into this two-entry list, so the
                    // tab type's entry order must match company-then-personal.
                    ContactsTabView(listOf(CompanyContactTabMenu(), PersonalContactTabMenu()), tab.ordinal, pane::onSelectTab)
                }
            }
            // Without a list, nothing is drawn under the title row, not even the docked drawer.
            if (list != null) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // The overlay drawer shows only when the window is narrow and the state is
                    // Open. If the window widens while the drawer is Open, the state stays Open
                    // and the overlay reappears as soon as the window narrows again.
                    CompanyContactsPaneBoxContent(
                        drawerMenuVisible = !wide && drawerState.value == DrawerValue.Open,
                        menuVisible = wide,
                        isFolderPopupMenuState = drawerState,
                        drawerComponent = component.drawerComponent,
                        listComponent = list,
                        detailComponent = component.detailComponent,
                    ).invoke(this)
                }
            }
        }
    }
    // The editor dialog depends only on the editor slot, so it can show even when no list is
    // active.
    editorSlot.child?.instance?.let { ContactEditorDialog(it) }
    // User-action dialogs belong to the list's toolbar component, so they disappear whenever the
    // list slot empties.
    list?.let { UserActionDialogView(it.toolbarComponent) }
}

/** The folder drawer docked beside the lists (wide windows). */
internal fun RowAnimatedFolderContent(
    state: MutableState<DrawerValue>,
    drawerComponent: NavigationCompanyDrawerComponent,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Row {
        // The docked drawer is 280 dp wide. Its close callback sets the state to Closed, which
        // changes nothing visible while the layout is wide.
        NavigationCompanyDrawer(Modifier.width(280.dp).fillMaxHeight(), drawerComponent) { state.value = DrawerValue.Closed }
        VerticalDivider(color = RendaVanTheme.colorScheme.toolbarDivider)
    }
}

/** The shade behind the drawer opened over the lists; a click on it closes the drawer. */
internal fun FolderPopupAnimatedContent(state: MutableState<DrawerValue>): @Composable AnimatedVisibilityScope.() -> Unit = {
    Spacer(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).noRippleClickable { state.value = DrawerValue.Closed })
}

/** The drawer opened over the lists (narrow windows); choosing a folder closes it. */
internal fun DrawerMenuAnimatedContent(
    drawerComponent: NavigationCompanyDrawerComponent,
    state: MutableState<DrawerValue>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    NavigationCompanyDrawer(Modifier.width(300.dp).fillMaxHeight(), drawerComponent) { state.value = DrawerValue.Closed }
}

/** The selected folder's list beside the selected contact's detail. */
internal fun ContactListAndDetailContent(
    listComponent: ContactListComponent,
    detailComponent: ContactDetailComponent,
): @Composable () -> Unit = {
    Row(Modifier.fillMaxSize()) {
        // After the divider, the remaining width splits 45 to 55. For example, about 1000 dp gives
        // roughly 450 dp for the list and 550 dp for the detail.
        Column(Modifier.weight(0.45f).fillMaxHeight()) {
            // This when is a statement with no else branch, so a list component of any other type
            // leaves the list column empty.
            when (listComponent) {
                is CustomerContactListComponent -> CustomerContactListPane(listComponent)
                is PersonalContactListComponent -> PersonalContactListView(listComponent)
                is OrganizationChartListComponent -> OrganizationChartListPane(listComponent)
            }
        }
        VerticalDivider(color = RendaVanTheme.colorScheme.toolbarDivider)
        Column(Modifier.weight(0.55f).fillMaxHeight()) {
            ContactDetailView(detailComponent)
        }
    }
}

/**
 * Feeds the customer list from a paging flow and highlights the row whose serverId matches the
 * toolbar's current selection.
 */
@Composable
private fun CustomerContactListPane(component: CustomerContactListComponent) {
    // collectAsLazyPagingItems collects the component's paging flow into items that the lazy list
    // loads page by page.
    val pagingItems = component.pagingData.collectAsLazyPagingItems()
    // A selection of any type other than CustomerContactItem gives a null serverId, so no customer
    // row is highlighted.
    val selection by component.toolbarComponent.selection.collectAsState()
    CustomerListView(
        component = component,
        pagingItems = pagingItems,
        selected = (selection as? CustomerContactItem)?.contact?.serverId,
        onSelectItem = { contact, index, _ -> component.onSelectItem(contact, index) },
        onDoubleClickItem = component::onOpenItem,
    )
}

/**
 * Gathers the organization chart's flows and derives which department ancestors must stay open
 * while a query is active.
 */
@Composable
private fun OrganizationChartListPane(component: OrganizationChartListComponent) {
    val contactList by component.viewContactList.collectAsState()
    val mode by component.mode.collectAsState()
    val isLoading by component.isLoading.collectAsState()
    val scrollToMoveIndex by component.scrollToMoveIndex.collectAsState()
    val selection by component.toolbarComponent.selection.collectAsState()
    // This is recomputed only when the list or the mode changes. In query mode it collects the
    // distinct parent ids of departments that have members or that match as empty. For example,
    // parents [1, 2] and [1, 3] give [1, 2, 3]. Outside a query it is empty.
    val showDepartmentTree = remember(contactList, mode) {
        if (mode.isQuery()) {
            contactList.filter { component.matchEmptyDepartment(it, mode) || it.members.isNotEmpty() }
                .flatMap { it.department.parentServerIds }.distinct()
        } else emptyList()
    }
    // No departments are passed as checked here, and showing the empty view clears the toolbar's
    // single selection.
    OrganizationListView(
        mode = mode,
        isLoading = isLoading,
        scrollToMoveIndex = scrollToMoveIndex,
        viewContactList = contactList,
        showDepartmentTree = showDepartmentTree,
        checkedDepartmentIds = emptyList(),
        selected = (selection as? OrganizationContactItem)?.user?.userId,
        onClickItem = component::onContactSelected,
        onToggle = component::onToggleDepartment,
        matchEmptyDepartment = component::matchEmptyDepartment,
        onCollapseAllClicked = component::collapseAll,
        onExpandAllClicked = component::expandAll,
        onRefreshClicked = component::refreshOrganizationChart,
        onShowEmptyView = { component.toolbarComponent.updateSingleSelection(null) },
    )
}
