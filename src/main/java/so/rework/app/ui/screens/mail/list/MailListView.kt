/*
 * Renders the mail list screen from the many state flows of a MailListComponent: a header with a
 * select-all checkbox, focused-inbox tabs or a folder title and a filter menu, and below it a
 * loading view, an empty view or a lazy list of conversations ending in a sync or load-more
 * footer. Clicks, deletes, stars and read toggles on each row go back to the component, often
 * through coroutines. Scrolling runs both ways: the component asks for scrolls through
 * scrollMoveState and moveToPosition, and the list reports its settled scroll position back
 * through updatePagingState. Focus is shared with the rest of the screen through
 * LocalFocusObserver and a FocusManager that is captured while the list composes.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.load_more_message
import app.rendavan.desktop.desktop.generated.resources.search_result

import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.SyncStateStatus
import com.ninefolders.hd3.domain.model.virtual.isMultiAccount
import com.ninefolders.hd3.utils.IdUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.displayName
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.buttons.OxTriStateCheckbox
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.pagedlist.OnBottomReached
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.ListPosition
import so.rework.app.ui.model.LoadMoreStatus
import so.rework.app.ui.model.SelectionType
import so.rework.app.ui.model.SpecialKey
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.UiState
import so.rework.app.ui.model.toView
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.model.globalfocus.LocalFocusObserver
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.base.view.UserProgressDialogView
import so.rework.app.ui.screens.category.CategoryDialog
import so.rework.app.ui.screens.mail.list.component.FocusedInboxToolbarView
import so.rework.app.ui.screens.mail.list.component.MailListFilterMenu
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun MailListView(component: MailListComponent?) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .border(
                    width = 1.dp,
                    color = RendaVanTheme.colorScheme.mainContainerOutline,
                    shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                )
                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                .background(RendaVanTheme.colorScheme.mainContentsBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // With no component, a plain white box fills the frame and the function returns here. The
        // return leaves MailListView itself because run is inline, so none of the state collection
        // or effects below are set up.
        component ?: run {
            Box(
                modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.White)
            )
            return
        }

        val account by component.currentAccount.collectAsState()
        val folder by component.currentFolder.collectAsState()
        val selectedFocusedInbox by component.selectedFocusedInbox.collectAsState()
        val focusedInboxItems by component.focusedInboxItems.collectAsState()
        val unreadTabs by component.unreadTabs.collectAsState()
        val conversations by component.viewConversations.collectAsState()
        val uiState by component.uiState.collectAsState()
        val selection by component.selection.collectAsState()
        val checkMode by component.isMultiSelectMode.collectAsState()
        val syncState by component.syncState.collectAsState()
        val expandViewId by component.expandViewId.collectAsState()
        val position by component.moveToPosition.collectAsState()
        val selectionCount by component.selectionCount.collectAsState()
        val searchState by component.stateStore.searchState.collectAsState()
        // This reads the current value directly instead of delegating with by. It still recomposes
        // when the flow emits, and it is passed on to every row as its view mode.
        val readingPane = component.readingPane.collectAsState().value
        val showExtraction by component.showExtraction.collectAsState()
        // This is screen-local state that starts at AutoSync and survives recomposition but not
        // leaving the composition. It picks which footer row the list shows. Within this function
        // it is only written back to AutoSync after a manual sync, and the holder itself is handed
        // to LoadMoreItem.
        val loadMoreStatus =
            remember {
                mutableStateOf<LoadMoreStatus>(LoadMoreStatus.AutoSync)
            }
        val dialogCategoryPicker by component.dialogCategoryPicker.subscribeAsState()
        val accounts by component.accounts.collectAsState()
        val useAiSummary by component.useAiSummary.collectAsState()
        // Keyed on accounts, so the derived value is rebuilt each time a new account list arrives.
        val isMultiAccount by remember(accounts) {
            derivedStateOf {
                accounts.isMultiAccount()
            }
        }
        // This holds a function rather than a value. It is called while composing the empty view
        // to decide its isSearch flag.
        val useOfficeOracle = component.useOfficeOracle
        UserActionDialogView(component)
        UserProgressDialogView(component)

        // This scope belongs to the composition and runs the delete and mark-read calls from the
        // rows. Both scopes are cancelled when the view leaves the composition.
        val scope = rememberCoroutineScope()
        // The holder stays null until the non-empty list composes and stores LocalFocusManager
        // into it. Until then, the focus moves after a scroll down or after a row click do
        // nothing.
        val focusManager = remember { mutableStateOf<FocusManager?>(null) }

        val coroutineScope = rememberCoroutineScope()
        val lazyListState = rememberLazyListState()
        val focusObserver = LocalFocusObserver.current
        val currentFocusChange = focusObserver?.focusChanged
        // This is true only while the shared focus observer reports ThreadDetail. With no observer
        // in the composition it stays false. It is rebuilt when the observer's focusChanged state
        // object changes.
        val isDetailFocused by remember(currentFocusChange) {
            derivedStateOf {
                currentFocusChange?.value == FocusedId.ThreadDetail
            }
        }

        // collectLatest cancels a scroll still in progress when a newer direction arrives, so only
        // the latest request finishes.
        LaunchedEffect(component.scrollMoveState) {
            component.scrollMoveState.collectLatest { direction ->
                when (direction) {
                    ScrollDirection.Up -> {
                        lazyListState.scrollToItem(0)
                    }
                    ScrollDirection.Down -> {
                        // totalItemsCount - 1 is the last laid-out item, which is the trailing
                        // "bottom" item whenever the list is shown; an empty list scrolls to 0.
                        lazyListState.scrollToItem((lazyListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                        // After jumping to the bottom, focus moves one step to the right. This
                        // only happens once a FocusManager has been captured.
                        focusManager.value?.moveFocus(focusDirection = FocusDirection.Right)
                    }
                }
            }
        }

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.width(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The select-all checkbox only appears when isShowCheckbox(true) allows it
                        // for the current toggle state. Clicking it passes true to setAllSelected
                        // only from Indeterminate; from any other state it passes false.
                        if (checkMode.isShowCheckbox(true)) {
                            OxTriStateCheckbox(
                                state = checkMode.toView(),
                                onClick = {
                                    component.setAllSelected(checkMode == ToggleState.Indeterminate)
                                },
                                size = 20.dp,
                            )
                        }
                    }

                    // The tabs replace the title only in an inbox that has at least one
                    // focused-inbox item. An inbox with an empty tab list falls back to the plain
                    // title.
                    if (folder.type == Folder.TYPE_INBOX && focusedInboxItems.isNotEmpty()) {
                        // focus inbox tabs
                        Box(modifier = Modifier
                            .weight(1f)
                            .height(44.dp), contentAlignment = Alignment.CenterStart) {
                            FocusedInboxToolbarView(
                                selectedFocusedInbox = selectedFocusedInbox,
                                tabs = focusedInboxItems,
                                unreadTabs = unreadTabs,
                                onFocusedInboxChanged = {
                                    component.setFocusedInboxItem(it)
                                }
                            )
                        }
                    } else {
                        // The title is chosen in this order: the search result string for search
                        // folders, then the folder's displayName resource, then its raw name, and
                        // finally an empty string when both are null.
                        Text(
                            if (folder.type == Folder.TYPE_SEARCH)
                                stringResource(Res.string.search_result)
                            else
                                folder.displayName?.let { stringResource(it) } ?: folder.name ?: "",
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 4.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = RendaVanTheme.typography.titleMedium,
                        )
                    }

                    MailListFilterMenu(folder, component)
                }
            }
            HorizontalDivider()
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The loading view shows only during UiState.Init for a non-virtual folder.
                // Virtual folders and every other state go straight to the empty view, even when
                // nothing has loaded yet.
                if (conversations.isEmpty()) {
                    if (uiState == UiState.Init && !folder.isVirtualFolder) {
                        LoadingView()
                    } else {
                        MailListEmptyView(
                            isSearch = useOfficeOracle(),
                            folder = folder,
                            syncState = syncState,
                            onSearch = {
                                component.searchOfficeOracle()
                            }
                        )
                    }
                } else {
                    // Keyed on the id of the first conversation, this runs whenever a different
                    // conversation reaches the top. It snaps back to the top only if the first
                    // visible index is 0 to 3. For example, a user sitting at index 2 is moved to
                    // 0, while one at index 10 keeps their place.
                    LaunchedEffect(conversations[0].id) {
                        if (lazyListState.firstVisibleItemIndex <= 3)
                            lazyListState.scrollToItem(0)
                    }

                    // When the list nears its end, this starts component.onLoadMore in the list
                    // coroutine scope, so the load runs outside composition.
                    lazyListState.OnBottomReached(buffer = 1) {
                        coroutineScope.launch {
                            component.onLoadMore()
                        }
                    }

                    val previousFirstVisibleItemIndex = remember { mutableStateOf(0) }
                    val previousFirstVisibleItemScrollOffset = remember { mutableStateOf(0) }

                    // The pair of first visible index and scroll offset is sampled as a flow.
                    // debounce(250L) waits until scrolling has rested for 250 ms, and
                    // distinctUntilChanged then drops a settled pair equal to the last one. For
                    // example, a fling ending at index 5, offset 40 sends a single update.
                    LaunchedEffect(lazyListState) {
                        snapshotFlow {
                            lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
                        }
                            .debounce(250L)
                            .distinctUntilChanged()
                            .collect {
                                // The values are read from the list state again rather than taken
                                // from the emitted pair. Both match unless the list has moved
                                // since the emission.
                                component.updatePagingState(firstVisibleIndex = lazyListState.firstVisibleItemIndex, scrollOffset = lazyListState.firstVisibleItemScrollOffset)
                                previousFirstVisibleItemIndex.value = lazyListState.firstVisibleItemIndex
                                previousFirstVisibleItemScrollOffset.value = lazyListState.firstVisibleItemScrollOffset
                            }

                    }

                    // This is written during composition, so the holder always has the
                    // FocusManager of the latest composition of the list. The scroll and click
                    // handlers read it later.
                    focusManager.value = LocalFocusManager.current

                    // Gaining or losing focus anywhere in the list is reported to the shared
                    // observer as MailList. This is how other parts of the screen, such as the
                    // detail-focus check above, learn where focus is.
                    OxScrollableLazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .onFocusChanged {
                                if (it.isFocused) {
                                    focusObserver?.onFocusGained(FocusedId.MailList)
                                } else {
                                    focusObserver?.onFocusLost(FocusedId.MailList)
                                }
                            },
                        state = lazyListState
                    ) {
                        // Each row is keyed by its conversation id, so a row keeps its item state
                        // when the list reorders. The position-restore effect below also depends
                        // on these keys to find visible rows. Lazy lists reject duplicate keys, so
                        // two conversations sharing an id cannot both be shown.
                        conversations.forEachIndexed { index, conversation ->
                            item(key = conversation.id) {
                                ConversationItemView(
                                    item = conversation,
                                    component = component,
                                    viewMode = readingPane,
                                    folder = folder,
                                    account = account,
                                    useAiSummary = useAiSummary,
                                    searchState = searchState,
                                    selection = selection,
                                    selectionCount = selectionCount,
                                    isMultiSelection = checkMode,
                                    isDetailFocused = isDetailFocused,
                                    showExtraction = showExtraction,
                                    expandedId = expandViewId,
                                    focusObserver = focusObserver,
                                    index = index,
                                    onClicked = { specialKey, _ ->
                                        onClickWithSpecialKey(specialKey, component, index, conversation) {
                                            component.onClickConversation(index, it)
                                            focusManager.value?.moveFocus(focusDirection = FocusDirection.Exit)
                                        }
                                    },
                                    onSentOptions = {
                                        component.onSentOptions(index, conversation)
                                    },
                                    onFlagMenu = {
                                        component.onFlagOptions(index, conversation)
                                    },
                                    onDelete = {
                                        scope.launch {
                                            // onDelete suspends, so it runs in the composition
                                            // scope and the click handler returns at once.
                                            component.onDelete(index, conversation)
                                        }
                                    },
                                    onStar = {
                                        component.onToggleStar(it.id, it.isStarred)
                                    },
                                    onEmbeddedClicked = {

                                    },
                                    onAttachmentClicked = { uiModel, intent ->
                                        component.onShowAttachmentDialog(uiModel, intent)
                                    },
                                    onActiveClicked = {
                                        component.onShowActiveSheetDialog(it)
                                    },
                                    onShowMeetingDialog = { messageId, intent ->
                                        component.onShowMeetingDialog(messageId, intent)
                                    },
                                    onMarkAsRead = {
                                        scope.launch {
                                            // This toggles the read flag: a seen message is sent
                                            // false and an unseen one is sent true.
                                            component.onSetRead(it.messageId, !it.isSeen)
                                        }
                                    },
                                    manageCategory = { component.showCategoryDialog(conversation) }
                                )
                            }
                        }

                        // At most one footer row is emitted, and the first matching branch wins. A
                        // search that has reached its end gets an empty row. A manual sync status
                        // gets the sync button. A running sync or load-more gets an empty
                        // placeholder. Otherwise, if more items remain and paging is not
                        // RangeFiltered or Unsupported, LoadMoreItem is shown. Every branch uses
                        // the same "bottom_item" key.
                        if (syncState.searchMode && syncState.reachedEndItems) {
                            item(key = IdUtils.hashString64Bit("bottom_item")) {

                            }
                        } else if (loadMoreStatus.value == LoadMoreStatus.ManualSync || loadMoreStatus.value == LoadMoreStatus.ManualAutoSync) {
                            item(key = IdUtils.hashString64Bit("bottom_item")) {
                                Box(modifier = Modifier
                                    .padding(vertical = 16.dp, horizontal = 32.dp)
                                    .fillMaxWidth()
                                    .height(32.dp), contentAlignment = Alignment.Center
                                ) {
                                    // The button's coroutine runs the manual sync, clears the
                                    // component's manual-sync state and then resets the local
                                    // status. These steps run in order because each one waits for
                                    // the one before it.
                                    Button(onClick = {
                                        coroutineScope.launch {
                                            // This passes true when the status is ManualAutoSync.
                                            // Afterwards the status is set back to AutoSync, which
                                            // removes the button on the next composition.
                                            component.onManualSync(loadMoreStatus.value == LoadMoreStatus.ManualAutoSync)
                                            component.clearManualSyncState()
                                            loadMoreStatus.value = LoadMoreStatus.AutoSync
                                        }
                                    }) {
                                        Text("Sync now", color = RendaVanTheme.colorScheme.tertiaryHighlightVariant)
                                    }
                                }
                            }
                        } else if (syncState.status == SyncStateStatus.Loading || syncState.loadMoreStatus == SyncStateStatus.Loading) {
                            item(key = IdUtils.hashString64Bit("bottom_item")) {}
                        } else if (!syncState.reachedEndItems &&
                            loadMoreStatus.value != LoadMoreStatus.RangeFiltered &&
                            loadMoreStatus.value != LoadMoreStatus.Unsupported) {
                            item(key = IdUtils.hashString64Bit("bottom_item")) {
                                LoadMoreItem(coroutineScope, component, loadMoreStatus)
                            }
                        }

                        // This empty trailing row is always present and comes after any footer
                        // row, so a scroll to the last index ends at the true bottom of the list.
                        item(key = IdUtils.hashString64Bit("bottom")) {

                        }
                    }
                }
            }
        }

        // This is pinned to the bottom centre and shown only while uiState is Syncing. It enters
        // by fading in and expanding downward from an initial height of 20 pixels, and it leaves
        // by shrinking and fading out.
        AnimatedVisibility(
            visible = uiState == UiState.Syncing,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter =
            fadeIn() + expandVertically(
                expandFrom = Alignment.Top,
            ) { 20 },
            exit = shrinkVertically() + fadeOut()
        ) {
        }

        // This runs again when the reading pane or the requested position changes, and a null
        // position does nothing. The layout info is read once, before any scroll.
        LaunchedEffect(readingPane, position) {
            position ?: return@LaunchedEffect
            val layoutInfo = lazyListState.layoutInfo

            if (position is ListPosition.MoveToTop) {
                // The scroll to the very top runs in a child coroutine, so this effect returns at
                // once without waiting for it to finish.
                coroutineScope.launch {
                    lazyListState.scrollToItem(index = 0, scrollOffset = 0)
                }
                return@LaunchedEffect
            } else if (position is ListPosition.MoveToPosition) {
                // position is a delegated property and cannot be smart-cast, so an explicit cast
                // is needed even after the is check.
                val movePosition = position as ListPosition.MoveToPosition

                // A threaded message is located by its parent conversation id, and a message
                // without a parent is located by its own id.
                val parentId = movePosition.parentId ?: movePosition.id
                // This compares against the keys of visible rows, which are conversation ids. A
                // target already on screen is left alone so the list does not jump. For example, a
                // target at index 10 that is off screen scrolls to 10, while one at index 2 that
                // is visible causes no scroll.
                val containsKey = parentId in layoutInfo.visibleItemsInfo.map { it.key }

                val index = conversations.indexOfFirst { it.id == parentId }
                if (!containsKey) {
                    if (index != -1) {
                        // Scrolls the row at this index into view.
                        lazyListState.scrollToItem(index)
                    }
                }
            }

        }
        // The category picker shows only while the Decompose slot holds an active child. Its
        // instance drives the dialog.
        val categoryDialog = dialogCategoryPicker.child?.instance
        if (categoryDialog != null) {
            CategoryDialog(categoryDialog)
        }
    }
}


/**
 * Shows a centred load-more label across the full width. A click starts the suspending
 * onBottomReached callback in the scope passed in by the caller, so its lifetime follows that
 * scope.
 */
@Composable
fun LoadMoreView(
    coroutineScope: CoroutineScope,
    onBottomReached: suspend () -> Unit
) {
    Box(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .handMouseClickable(null) {
                coroutineScope.launch {
                    onBottomReached()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            stringResource(Res.string.load_more_message),
            color = RendaVanTheme.colorScheme.primaryHighlight,
            textAlign = TextAlign.Center,
            style = RendaVanTheme.typography.labelLarge,
        )
    }
}

/**
 * Shift maps to SelectionType.Multiple and Ctrl (or Meta) to SelectionType.Single, and both go to
 * onMultiSelection without calling click. A null or any other key is a plain click and goes to the
 * click handler.
 */
internal fun onClickWithSpecialKey(
    specialKey: SpecialKey?,
    component: MailListComponent,
    index: Int,
    conversation: ConversationViewData,
    click: (ConversationViewData) -> Unit
) {
    when (specialKey) {
        SpecialKey.Shift -> {
            component.onMultiSelection(index, conversation, SelectionType.Multiple)
        }
        SpecialKey.Ctrl -> {
            component.onMultiSelection(index, conversation, SelectionType.Single)
        }
        else -> {
            click(conversation)
        }
    }

}
