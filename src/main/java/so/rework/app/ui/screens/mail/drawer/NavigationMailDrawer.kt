/*
 * Draws the mail navigation drawer as one lazy list. The list holds optional inbox category rows
 * and a divider, then a favorites header with reorderable favorite rows, then a divider, then
 * account headers and folder rows from a flat list, then a bottom item. Most values come from the
 * component's state flows, which are collected as Compose state. Local state holds the favorite
 * order while a drag is reordering it, the folder picked for a .eml import, and the job that
 * scrolls the list during a drag. After the list, the function shows a folder edit or move dialog
 * taken from the component's dialog slot, and a progress dialog in which general progress takes
 * precedence over import progress.
 */
package so.rework.app.ui.screens.mail.drawer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.browse_this_computer
import app.rendavan.desktop.desktop.generated.resources.importing_messages
import app.rendavan.desktop.desktop.generated.resources.importing_title
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.isMultiAccount
import com.ninefolders.hd3.utils.IdUtils
import io.github.vinceglb.filekit.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.core.PickerMode
import io.github.vinceglb.filekit.core.PickerType
import java.nio.file.Path
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import org.jetbrains.compose.resources.stringResource
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.column.rememberReorderableLazyListState
import so.rework.app.ui.components.dialogs.OxProgressDialog
import so.rework.app.ui.dropdrop.DropContainer
import so.rework.app.ui.dropdrop.ScrollDirection
import so.rework.app.ui.model.ShowUiProgress
import so.rework.app.ui.model.drawer.ImportMessageStatus
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.theme.LocalDragState

/**
 * Renders the drawer for the given component and passes closeDrawer down to the row composables. A
 * null component yields only a white fill.
 */
@Composable
fun NavigationMailDrawer(
    modifier: Modifier,
    component: NavigationMailDrawerComponent?,
    closeDrawer: () -> Unit
) {
    Box(modifier = modifier.background(Color.White)) {
        // With no component, the body draws an empty white box and leaves through return@Box, so
        // no flow is collected and no list is built.
        if (component == null) {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color.White))
            return@Box
        }

        val drawerSelectionMenuState = component.dialog.subscribeAsState()
        val favoriteList by component.favoriteList.collectAsState()
        // Local copy of the favorites, which the reorder callback rewrites so rows move at once.
        // It starts from the first collected list.
        var favoriteFolderList by remember { mutableStateOf(favoriteList) }
        val accountFolderList by component.folderList.collectAsState()
        val accountList by component.accounts.collectAsState()
        val categoryExpanded by component.categoryExpanded.collectAsState()

        // Keyed on favoriteList, so each new emission from the component replaces the local order,
        // including one changed by a drag.
        LaunchedEffect(favoriteList) {
            favoriteFolderList = favoriteList
        }

        val selectedFolder by component.currentFolder.collectAsState()
        val searchState by component.searchState.collectAsState()
        // A null search state counts as inactive.
        val searchActivate = searchState?.activate ?: false
        val showProgress = component.showProgress.collectAsState().value
        val importMessageStatus by component.importMessageStatus.collectAsState()
        val categoryFolderList by component.inboxCategoryList.collectAsState()
        // Set by a row through onImportFolderSelected before it launches the picker. The picker
        // callback reads this value to know the target folder.
        var selectedImportMessageFolder by remember { mutableStateOf<Folder?>(null) }
        val multiAccount = accountList.isMultiAccount()

        UserActionDialogView(component = component)
        // Lets the user pick several files with the eml extension. The picker opens in the
        // downloads directory reported by the ServiceLocator context.
        val importMessageFilePicker = rememberFilePickerLauncher(
            type = PickerType.File(extensions = listOf("eml")),
            mode = PickerMode.Multiple(),
            title = stringResource(Res.string.browse_this_computer),
            initialDirectory = ServiceLocator.context.getExternalDownloadDir().path
        ) { files ->
            if (files == null) {
                // A dismissed picker delivers null and returns before the finally block, so the
                // remembered folder stays set.
                return@rememberFilePickerLauncher
            }
            // Without a remembered folder the picked files are ignored.
            val folder = selectedImportMessageFolder ?: return@rememberFilePickerLauncher
            try {
                // Files that report no path are dropped. If every path is missing,
                // onImportMessages still runs with an empty list.
                val paths = files.mapNotNull { it.path }

                component.onImportMessages(folder, paths.map { Path.of(it) })
            } finally {
                selectedImportMessageFolder = null
            }
        }

        val lazyListState = rememberLazyListState()
        val favoriteExpanded by component.favoriteExpanded.collectAsState()
        val accountsCollapsed by component.accountsCollapsed.collectAsState()

        var prevFirstVisibleIndex by remember {
            mutableStateOf(0)
        }
        var prevFirstVisibleOffset by remember {
            mutableStateOf(0)
        }

        // Stores the scroll position only after it has stayed unchanged for 250 ms. For example, a
        // fling through index 3 to index 12 stores only the final position at 12.
        // distinctUntilChanged skips a position equal to the last one stored.
        LaunchedEffect(lazyListState) {
            snapshotFlow {
                lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
            }
                .debounce(250L)
                .distinctUntilChanged()
                .collect {
                    prevFirstVisibleIndex = it.first
                    prevFirstVisibleOffset = it.second
                }
        }

        // Converts lazy list indices to favorites indices by subtracting one for the favorites
        // header and categorySize for the category rows plus their divider. With 3 categories,
        // categorySize is 4, so list index 6 maps to 6 - 1 - 4 = 1, the second favorite. With no
        // categories, list index 1 maps to 0.
        val reorderableLazyColumnState = rememberReorderableLazyListState(lazyListState) { from, to ->
            val favorites = favoriteFolderList.toMutableList()
            // the inbox category rows and their divider come before the favorites
            val categorySize = if (categoryFolderList.isNotEmpty()) categoryFolderList.size + 1 else 0
            val toIndex = to.index - 1 - categorySize
            val fromIndex = from.index - 1 - categorySize

            // removeAt followed by add moves the entry to its new slot. Assigning the new list to
            // the state triggers recomposition with the new order.
            favorites.add(toIndex, favorites.removeAt(fromIndex))
            favoriteFolderList = favorites
        }

        val dragState = LocalDragState.current
        val currentDragPosition = dragState.dragPosition
        var scrollJob by remember {
            mutableStateOf<Job?>(null)
        }
        var checkScrollable by remember {
            mutableStateOf(false)
        }
        val scope = rememberCoroutineScope()
        // 48 dp converted to pixels at the current density, used as DropContainer's threshold.
        val topPadding = LocalDensity.current.run { 48.dp.roundToPx() }

        // Keeps scrolling the list while a drag is held at its top or bottom edge
        fun autoScroll(scrollDirection: ScrollDirection) {
            // The new job replaces the reference held in scrollJob, which onDragPositionChanged
            // uses to cancel it.
            scrollJob = scope.launch {
                while (true) {
                    try {
                        if (!checkScrollable) {
                            return@launch
                        }
                        if (!lazyListState.canScrollForward && scrollDirection == ScrollDirection.Down) {
                            checkScrollable = false
                            return@launch
                        } else if (!lazyListState.canScrollBackward && scrollDirection == ScrollDirection.Up) {
                            checkScrollable = false
                            return@launch
                        } else if (scrollDirection == ScrollDirection.None) {
                            checkScrollable = false
                            return@launch
                        }

                        val delta = when (scrollDirection) {
                            ScrollDirection.Up -> -90f
                            ScrollDirection.Down -> 90f
                            ScrollDirection.None -> 0f
                        }

                        lazyListState.animateScrollBy(delta, animationSpec = tween(100, easing = LinearEasing))
                        delay(5)
                    } catch (ex: CancellationException) {
                        break
                    }
                }
            }
        }

        // onScroll sets checkScrollable before calling autoScroll, because the loop's first check
        // would otherwise stop it at once.
        DropContainer(
            modifier = Modifier,
            enable = true,
            onScroll = { scrollDirection ->
                checkScrollable = true
                autoScroll(scrollDirection)
            },
            autoScrollThreshold = 50,
            threshold = topPadding,
            onDragPositionChanged = { isScrollable, _ ->
                checkScrollable = isScrollable

                if (scrollJob != null && !isScrollable) {
                    // When the drag leaves the scrollable zone, the running scroll is cancelled
                    // and its reference cleared. checkScrollable is already false by this point,
                    // so a loop that reaches its check also stops.
                    scrollJob?.cancel()
                    scrollJob = null
                }
            }
        ) {

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Fixed 8 dp gap above the list.
                Spacer(modifier = Modifier
                    .height(8.dp))

                // weight(1f) gives the list all the Column height left after the spacer.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    OxScrollableLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState
                    ) {
                        // Number of entries in the flat account list, used as the loop bound
                        // below.
                        val folderViewCount = accountFolderList.size

                        if (categoryFolderList.isNotEmpty()) {
                            // Each category key adds a hash of a fixed tag to the folder id, and a
                            // missing id counts as 0. Each section uses its own tag, so rows for
                            // the same folder in different sections get different keys.
                            items(
                                count = categoryFolderList.size,
                                key = {
                                    IdUtils.hashString64Bit("inbox-category") + (categoryFolderList[it].folder?.id ?: 0L)
                                }
                            ) {
                                val folderView = categoryFolderList[it]

                                ItemInboxCategory(
                                    folderView = folderView,
                                    searchActivate = searchActivate,
                                    dragScroll = checkScrollable,
                                    selectedFolder = selectedFolder,
                                    component = component,
                                    closeDrawer = closeDrawer,
                                    importMessageFilePicker = importMessageFilePicker,
                                    onImportFolderSelected = { selectedImportMessageFolder = it }
                                )
                            }

                            // This divider exists only with category rows, which is why the
                            // reorder mapping counts it inside categorySize.
                            item(
                                key = IdUtils.hashString64Bit("divider")
                            ) {
                                NavigationMailDrawerDivider()
                            }
                        }

                        // The favorites header is always emitted, and the reorder mapping
                        // subtracts one for it.
                        item(
                            key = IdUtils.hashString64Bit("favorites-header")
                        ) {

                            FavoritesHeader(
                                multiAccount = multiAccount,
                                favoriteExpanded = favoriteExpanded,
                                component = component
                            )
                        }

                        // Favorite rows are emitted only while the favorites section is expanded.
                        if (favoriteExpanded) {
                            items(
                                count = favoriteFolderList.size,
                                key = {
                                    IdUtils.hashString64Bit("favorites") + (favoriteFolderList[it].folder?.id ?: 0L)
                                },
                                contentType = { null }
                            ) {
                                val folderView = favoriteFolderList[it]

                                // Each favorite row receives the local list and the reorderable
                                // state, so drags go through the callback above.
                                FavoriteItem(
                                    folderView = folderView,
                                    reorderableState = reorderableLazyColumnState,
                                    favorites = favoriteFolderList,
                                    multiAccount = multiAccount,
                                    searchActivate = searchActivate,
                                    dragScroll = checkScrollable,
                                    selectedFolder = selectedFolder,
                                    component = component,
                                    closeDrawer = closeDrawer,
                                    importMessageFilePicker = importMessageFilePicker,
                                    onImportFolderSelected = { selectedImportMessageFolder = it }
                                )
                            }
                        }

                        item(
                            key = "divider"
                        ) {
                            NavigationMailDrawerDivider()
                        }

                        // In the flat list, an entry whose folder is null stands for an account
                        // header, and entries that have a folder become folder rows.
                        for (i in 0 until folderViewCount) {
                            val folderView = accountFolderList[i]
                            val folder = folderView.folder

                            // Headers are emitted whether or not their account is collapsed. Only
                            // folder rows are skipped for collapsed accounts.
                            if (folder == null) {
                                // Section header
                                item(
                                    key = IdUtils.hashString64Bit("account-header-${folderView.account.id}")
                                ) {
                                    AccountHeader(
                                        folderView = folderView,
                                        accountList = accountList,
                                        accountsCollapsed = accountsCollapsed,
                                        component = component
                                    )
                                }
                                continue
                            }

                            val account = folderView.account


                            // A folder is skipped when its account id is in the collapsed set.
                            if (account.id in accountsCollapsed) {
                                continue
                            }

                            // A category-type folder whose inboxCategory is 2 gets a
                            // CategoryHeader item right before its own row.
                            if (folder.isType(Folder.TYPE_CATEGORY) && folder.inboxCategory == 2) {
                                item(
                                    key = IdUtils.hashString64Bit("category-header-${folderView.account.id}")
                                ) {
                                    CategoryHeader(
                                        folderView = folderView,
                                        folder = folder,
                                        searchActivate = searchActivate,
                                        categoryExpanded = categoryExpanded,
                                        selectedFolder = selectedFolder,
                                        component = component
                                    )
                                }
                            }

                            // The key joins the account id and folder id, so the same folder id
                            // under two accounts gives two different keys.
                            item(
                                key = "${folder.accountId}_${folder.id}",
                            ) {
                                FolderRow(
                                    folder = folder,
                                    folderView = folderView,
                                    searchActivate = searchActivate,
                                    categoryExpanded = categoryExpanded,
                                    dragScroll = checkScrollable,
                                    selectedFolder = selectedFolder,
                                    component = component,
                                    closeDrawer = closeDrawer,
                                    importMessageFilePicker = importMessageFilePicker,
                                    onImportFolderSelected = { selectedImportMessageFolder = it }
                                )
                            }
                        }

                        // The bottom item always comes last in the list.
                        item(
                            key = IdUtils.hashString64Bit("bottom")
                        ) {
                            NavigationMailDrawerBottom()
                        }
                    }
                }
            }
        }

        // Keyed on Unit, so the list scrolls to the first item once, when this body first enters
        // composition.
        LaunchedEffect(Unit) {
            lazyListState.scrollToItem(0)
        }

        // The active child of the component's dialog slot, or null when no dialog is open. Child
        // instances of any type other than the two matched below render nothing.
        val folderMenuChild = drawerSelectionMenuState.value.child
        if (folderMenuChild != null) {
            val selectionMenuDialog = folderMenuChild.instance

            when (selectionMenuDialog) {
                is FolderEditDialogComponent -> FolderEditDialog(
                    component = selectionMenuDialog
                )
                is FolderMoveDialogComponent -> FolderMoveDialog(
                    component = selectionMenuDialog
                )
            }
        }

        // Any progress state other than Hide shows a non-cancelable dialog. That dialog hides
        // import progress while both are set, and its text is null when the state carries no
        // string resource.
        if (showProgress != ShowUiProgress.Hide) {
            OxProgressDialog(
                text = showProgress.string?.let { stringResource(it) },
                cancelable = false,
                onCancel = {},
            )
        } else if (importMessageStatus is ImportMessageStatus.Loading) {
            // importMessageStatus is a delegated local, so Kotlin cannot smart-cast it after the
            // is check, and the explicit cast is needed.
            val status = importMessageStatus as ImportMessageStatus.Loading
            // The message is formatted with the current count, the total count and the percentage
            // from the loading status.
            OxProgressDialog(
                title = stringResource(Res.string.importing_title),
                text = stringResource(
                    resource = Res.string.importing_messages,
                    status.current, status.total, status.percent
                ),
                cancelable = false,
                onCancel = {},
            )
        }
    }
}
