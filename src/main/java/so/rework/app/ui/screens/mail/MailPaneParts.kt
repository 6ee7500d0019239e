/*
 * Draws the mail pane in Compose from a MailPaneComponent and its child stack: a tool row, a
 * content area with the folder drawer beside the list and detail, the dialogs the list owns, and
 * the detail panes. The caller owns two drawer states, one for the docked drawer and one for the
 * popup used in a compact window; the width class decides which one the menu button toggles and
 * which one the content draws. The list child is found anywhere in the stack, while the detail
 * counts only when it is the active child. mailPaneFolderMenuEffect ties the tool row's visibility
 * to the popup drawer.
 */
package so.rework.app.ui.screens.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.arkivanov.decompose.Child
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.stack.ChildStack
import com.ninefolders.hd3.domain.model.ReadingPane
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.base.view.UserProgressDialogView
import so.rework.app.ui.screens.category.CategoryDialog
import kotlinx.coroutines.launch
import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarHost
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.model.globalfocus.LocalFocusObserver
import so.rework.app.ui.screens.mail.detail.selection.MailSelectionComponent
import so.rework.app.ui.screens.mail.detail.selection.MailSelectionView
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailView
import so.rework.app.ui.screens.mail.drawer.NavigationMailDrawer
import so.rework.app.ui.screens.mail.drawer.NavigationMailDrawerComponent
import so.rework.app.ui.screens.mail.folder.FolderPickerDialog
import so.rework.app.ui.screens.mail.list.MailListComponent
import so.rework.app.ui.screens.mail.list.MailListView
import so.rework.app.ui.screens.mail.toolbar.EmailToolbarView
import so.rework.app.ui.screens.settings.email.label
import so.rework.app.ui.theme.RendaVanTheme

/** The pane's tool row: the folder menu toggle, the mail toolbar and the reading-pane choice. */
@Composable
fun mailPaneTopBar(
    windowSizeClass: WindowSizeClass,
    isFolderPopupMenuState: MutableState<DrawerValue>,
    isFolderMenuState: MutableState<DrawerValue>,
    childStack: ChildStack<*, *>,
    visibleToolbar: MutableState<Boolean>,
    component: MailPaneComponent,
) {
    // When hidden, the row draws nothing; mailPaneFolderMenuEffect hides it while the popup drawer
    // is open.
    if (!visibleToolbar.value) return
    // Whether the reading-pane menu is open; it survives recomposition.
    var paneMenu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            // A compact window shows the drawer as a popup; a wider one docks it.
            val state = if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) isFolderPopupMenuState else isFolderMenuState
            state.value = if (state.value == DrawerValue.Open) DrawerValue.Closed else DrawerValue.Open
        }) { Icon(Icons.Outlined.Menu, "folders") }
        // Found anywhere in the stack because the list stays under an open detail; with no list
        // the count is 0 and toolbar clicks do nothing.
        val list = childStack.items.firstNotNullOfOrNull { it.instance as? MailListComponent }
        val selectionCount = list?.selectionCount?.collectAsState()?.value ?: 0
        // Toolbar actions go to the list's context-menu handler with a null second argument, the
        // same call the pane uses for detail menu actions.
        EmailToolbarView({ list?.onContextMenuAction(it, null) }, selectionCount, Modifier.weight(1f).padding(start = 8.dp))
        Box {
            IconButton(onClick = { paneMenu = true }) { Icon(Icons.Outlined.VerticalSplit, "reading pane") }
            DropdownMenu(paneMenu, { paneMenu = false }) {
                // One item for each ReadingPane value; a pick closes the menu, then stores the
                // choice through the component.
                ReadingPane.entries.forEach { pane ->
                    DropdownMenuItem({ Text(pane.label()) }, { paneMenu = false; component.setReadingPane(pane) })
                }
            }
        }
    }
}

@Composable
fun mailPaneSnackbarHost(snackbarHostState: OxSnackbarHostState) =
    OxSnackbarHost(hostState = snackbarHostState) { OxSnackbar(it) }

/** The drawer (docked, or a popup in a compact window) beside the list and the detail. */
@Composable
fun mailPaneContent(
    windowSizeClass: WindowSizeClass,
    isFolderPopupMenuState: MutableState<DrawerValue>,
    isFolderMenuState: MutableState<DrawerValue>,
    folderDrawerSlot: ChildSlot<*, NavigationMailDrawerComponent>,
    focusRequester: MutableState<FocusRequester>,
    component: MailPaneComponent,
    childStack: ChildStack<*, *>,
    contentPadding: PaddingValues,
) {
    // Collected so that changing the reading pane recomposes the layout.
    val readingPane by component.readingPane.collectAsState()
    // The unchecked casts are guarded by the instance checks just before them, so each value is
    // either null or of the cast type.
    @Suppress("UNCHECKED_CAST")
    val listChild = childStack.items.firstOrNull { it.instance is MailListComponent } as Child.Created<*, MailListComponent>?
    @Suppress("UNCHECKED_CAST")
    val detailChild = (childStack.active.takeIf { it.instance is ThreadDetailComponent }) as Child.Created<*, ThreadDetailComponent>?
    val compact = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact
    // The focus observer is provided to everything below, and the component checks it before
    // acting on shortcuts.
    CompositionLocalProvider(LocalFocusObserver provides component.focusObserver) {
        Box(Modifier.fillMaxSize().padding(contentPadding)) {
            Row(Modifier.fillMaxSize()) {
                // The docked drawer is 260 dp and shows only in a wider window while its state is
                // open; its close callback is empty, so only the menu button closes it.
                if (!compact && isFolderMenuState.value == DrawerValue.Open) {
                    NavigationMailDrawer(Modifier.width(260.dp).fillMaxHeight(), folderDrawerSlot.child?.instance) {}
                }
                // The list and detail take all the width the docked drawer leaves.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    MailListAndDetail(component, readingPane, listChild, detailChild)
                }
            }
            // Drawn after the Row inside the same Box, so the 280 dp popup drawer lies over the
            // list; its callback closes the popup.
            if (compact && isFolderPopupMenuState.value == DrawerValue.Open) {
                NavigationMailDrawer(Modifier.width(280.dp).fillMaxHeight(), folderDrawerSlot.child?.instance) {
                    isFolderPopupMenuState.value = DrawerValue.Closed
                }
            }
        }
        // The move picker is shown whenever a list exists, whether or not a detail is open.
        listChild?.instance?.let { MoveDialog(it) }
        // Without a split the open detail replaces the list, whose dialogs then show over the detail.
        if (readingPane == ReadingPane.NoSplit && detailChild != null) listChild?.instance?.let { ListDialogs(it) }
    }
}

/** The list's confirmation, progress and category dialogs. */
@Composable
private fun ListDialogs(list: MailListComponent) {
    // The confirmation and progress dialogs come from the list component itself.
    UserActionDialogView(list)
    UserProgressDialogView(list)
    // The category dialog appears only while the list's slot holds a child.
    list.dialogCategoryPicker.subscribeAsState().value.child?.instance?.let { CategoryDialog(it) }
}

/** The list's "move to folder" picker, while it asks. */
@Composable
private fun MoveDialog(list: MailListComponent) {
    // Draws nothing while no move request is pending.
    val request = list.moveDialogComponent.request.collectAsState().value ?: return
    // The pick is a suspend call, so it runs in a scope tied to the dialog; leaving the
    // composition cancels a pending pick.
    val scope = rememberCoroutineScope()
    FolderPickerDialog(request.title, request.folders, request.favorites,
        onPick = { scope.launch { list.moveDialogComponent.pick(it) } }, onDismiss = list.moveDialogComponent::dismiss)
}

/** The toolbar hides while the popup drawer covers the pane. */
suspend fun mailPaneFolderMenuEffect(isFolderPopupMenuState: MutableState<DrawerValue>, visibleToolbar: MutableState<Boolean>) {
    // Runs once per call: the tool row is visible exactly when the popup drawer is closed, and the
    // docked drawer has no effect on it.
    visibleToolbar.value = isFolderPopupMenuState.value == DrawerValue.Closed
}

/**
 * Both list panes draw the same view, which gets a null instance when there is no list.
 */
@Composable
fun horizontalListPane(listChild: Child.Created<*, MailListComponent>?) = MailListView(listChild?.instance)

@Composable
fun verticalListPane(listChild: Child.Created<*, MailListComponent>?) = MailListView(listChild?.instance)

/** The detail beside the list: the checked rows' view, the open thread, or nothing. */
@Composable
fun horizontalDetailPane(
    detailChild: Child.Created<*, ThreadDetailComponent>?,
    multiSelectionComponent: MailSelectionComponent?,
    showMailSelectionView: Boolean,
) = Box(Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContentsBackground)) {
    // The checked rows' view takes priority over the open thread; with neither, only the
    // background shows.
    when {
        showMailSelectionView && multiSelectionComponent != null -> MailSelectionView(multiSelectionComponent)
        detailChild != null -> ThreadDetailView(detailChild.instance)
    }
}

/**
 * The vertical layout reuses the horizontal detail pane unchanged.
 */
@Composable
fun verticalDetailPane(
    detailChild: Child.Created<*, ThreadDetailComponent>?,
    multiSelectionComponent: MailSelectionComponent?,
    showMailSelectionView: Boolean,
) = horizontalDetailPane(detailChild, multiSelectionComponent, showMailSelectionView)
