/*
 * Renders the customer contact list from a paged source and keeps the detail selection in step
 * with what is loaded. CustomerListView collects state flows from the component and runs two
 * effects. One picks or clears the selection whenever the loaded snapshot changes. The other
 * reacts to delete and empty-trash refresh events and then clears them. It passes per-row
 * callbacks to PagingListView, which builds the lazy column and its footer rows and scrolls to the
 * top when shouldScrollToTop is raised. A refresh that fails with an IOException replaces the
 * whole list with FullScreenError.
 */
package so.rework.app.ui.screens.contacts.list.customer.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.contact_count_one
import app.rendavan.desktop.desktop.generated.resources.contact_count_other
import app.rendavan.desktop.desktop.generated.resources.no_connections
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import com.ninefolders.hd3.domain.model.virtual.Contact
import java.io.IOException
import kotlin.math.max
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxOutlinedButton
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.dialogs.OxDualRingIndicator
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.screens.contacts.list.component.ContactEmptyView
import so.rework.app.ui.screens.contacts.list.component.ContactListContainer
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactListComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Lays out the list and drives selection through the component. onSelectItem receives the clicked
 * contact, its index among loaded items, and the contact just above it, or null when there is
 * none.
 */
@Composable
fun CustomerListView(
    component: CustomerContactListComponent,
    modifier: Modifier = Modifier,
    pagingItems: LazyPagingItems<Contact>,
    selected: String?,
    onSelectItem: (Contact, Int, Contact?) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
) {
    // Only the loaded contacts, so every index used below is a position in this list, not in
    // pagingItems.
    val viewContactList = pagingItems.itemSnapshotList.items
    // Set when the first item is auto-selected. PagingListView scrolls to the top and then resets
    // it through onScrollCompleted.
    val shouldScrollToTop = remember { mutableStateOf(false) }
    val listRefreshState by component.refreshState.collectAsState()
    // Read as a plain value, so the snapshot effect below sees whatever it holds when that effect
    // starts.
    val goFirstItem by component.goFirstItem.collectAsState()
    val listCount = component.listCount.collectAsState()

    val isCheckMode = component.toolbarComponent.isCheckMode.collectAsState()
    val checkedItemList = component.toolbarComponent.checkedItemList.collectAsState()

    // The toolbar folder must be a CompanyContactFolderWithLabel; any other type makes this cast
    // throw.
    val folder = component.toolbarComponent.folder as CompanyContactFolderWithLabel
    val isDeleteFolder = folder.companyContactFolder == CompanyContactFolderItem.DeleteFolder
    val editable = component.sharedContactEditable.collectAsState()

    // Restarts each time the loaded snapshot changes. A non-empty list selects its first contact
    // at index 0 and requests a scroll, but only when goFirstItem is set. An empty list clears the
    // details. The count is reported in every case, including 0.
    LaunchedEffect(viewContactList) {
        if (viewContactList.isNotEmpty()) {
            if (goFirstItem) {
                component.processFirstItem(viewContactList.first(), 0)
                shouldScrollToTop.value = true
            }
        } else {
            component.processEmptyDetails()
        }

        component.showListCount(viewContactList.size)
    }

    // Chooses what to show after a refresh event, using the snapshot captured when the event
    // arrived.
    LaunchedEffect(listRefreshState) {
        when (listRefreshState.state) {
            EventNotification.RefreshState.DELETE -> {
                when {
                    viewContactList.isEmpty() -> {
                        component.processEmptyDetails()
                    }

                    // With a single contact left there is no neighbour to move to, so the whole
                    // list is reloaded instead.
                    viewContactList.size == 1 -> {
                        component.reloadContactList()
                    }

                    else -> {
                        val contactListCount = viewContactList.size
                        val selectedIndex = listRefreshState.index

                        // Moves the selection to a neighbour of the deleted row. With 5 loaded
                        // items, index 0 selects index 1 and index 3 selects index 2. An index
                        // outside 0..4, such as -1, selects nothing.
                        if (selectedIndex in 0..<contactListCount) {
                            val repositionIndex =
                                if (selectedIndex == 0) selectedIndex + 1 else selectedIndex - 1
                            val newSelectedContactIndex = max(0, repositionIndex)
                            val contact = viewContactList[newSelectedContactIndex]
                            component.processFirstItem(
                                contact,
                                newSelectedContactIndex
                            )
                        }
                    }
                }
            }

            EventNotification.RefreshState.EMPTY_TRASH -> {
                component.processEmptyDetails()
            }

            else -> {}
        }

        // Resets the event after every branch, including the ones that take no action.
        component.clearRefreshState()
    }


    ContactListContainer(
        modifier = modifier,
        isDetail = false
    ) {
        // Only a refresh error caused by an IOException takes over the screen. Any other refresh
        // error falls through, and PagingListView shows it as a row in the list.
        val loadingRefreshState = pagingItems.loadState.refresh
        if (loadingRefreshState is LoadState.Error) {
            when (loadingRefreshState.error) {
                is IOException -> {
                    val message = loadingRefreshState.error.localizedMessage ?: loadingRefreshState.error.toString()
                    // Returning from the container lambda skips the list entirely. The retry
                    // button re-runs the failed paging load.
                    FullScreenError(message, pagingItems::retry)
                    return@ContactListContainer
                }
            }
        }
        PagingListView(
            pagingItems = pagingItems,
            deletedItemList = component.deletedItemList,
            onClickItem = { item ->
                val index = viewContactList.indexOfFirst {
                    it.serverId == item.serverId
                }
                val prevContact =
                    if (index > 0) viewContactList[index - 1] else null

                onSelectItem(item, index, prevContact)
            },
            onDoubleClickItem = onDoubleClickItem,
            isSelected = remember(isCheckMode, checkedItemList, selected) {
                {
                    if (isCheckMode.value) {
                        checkedItemList.value.orEmpty().any { selectedContact -> selectedContact.serverId == it }
                    } else {
                        selected == it
                    }
                }
            },
            isCheckMode = isCheckMode.value,
            isChecked = remember(checkedItemList) {
                {
                    checkedItemList.value.orEmpty().any { selectedContact -> selectedContact.serverId == it }
                }
            },
            onCheckedChange = { checked, item ->
                component.updateCheckState(checked, item)
            },
            scrollToTop = shouldScrollToTop.value,
            editable = editable.value,
            isDeleteFolder = isDeleteFolder,
            onScrollCompleted = remember {
                {
                    shouldScrollToTop.value = false
                }
            },
            listCount = listCount.value,
            isFavoriteFolder = component.isFavoriteFolder(),
            isFavoriteItem = { serverId ->
                component.isFavoriteItem(serverId)
            },
            onFavorite = { contact, favorite ->
                component.onFavorite(contact, favorite)
            },
            onRecovery = {
                component.onRecovery(it)
            },
            onDelete = {
                component.onDelete(it)
            }
        )
    }
}

/**
 * Builds the scrollable column of contact rows plus one footer chosen from the paging load states.
 * It shows the empty view after a refresh that finished with no items.
 */
@Composable
private fun PagingListView(
    pagingItems: LazyPagingItems<Contact>,
    deletedItemList: HashSet<String> = HashSet(),
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isSelected: (String) -> Boolean = { false },
    isCheckMode: Boolean = false,
    isChecked: (String) -> Boolean = { false },
    onCheckedChange: (Boolean, Contact) -> Unit = { _, _ -> },
    scrollToTop: Boolean,
    editable: Boolean,
    isDeleteFolder: Boolean = false,
    onScrollCompleted: () -> Unit = {},
    listCount: Int = 0,
    isFavoriteFolder: Boolean = false,
    isFavoriteItem: suspend (String) -> Boolean = { false },
    onFavorite: (Contact, Boolean) -> Unit = { _, _ -> },
    onRecovery: (Contact) -> Unit = { },
    onDelete: (Contact) -> Unit = { },
) {
    // Held here so the scroll effect at the bottom can move the same list.
    val state = rememberLazyListState()

    val mainModifier = Modifier
        .fillMaxSize()

    OxScrollableLazyColumn(
        modifier = mainModifier.padding(top = 8.dp),
        state = state
    ) {
        // Each key is "list_" plus the serverId, or plus the index while the item is not loaded.
        // For example, "abc" gives "list_abc" and unloaded index 7 gives "list_7". The prefix
        // keeps these keys apart from the fixed footer keys.
        items(
            count = pagingItems.itemCount,
            key = {
                "list_${pagingItems[it]?.serverId ?: it}"
            },
            itemContent = pagingItemContent(
                pagingItems,
                deletedItemList,
                isSelected,
                isChecked,
                onClickItem,
                onDoubleClickItem,
                isCheckMode,
                onCheckedChange,
                editable,
                isDeleteFolder,
                isFavoriteFolder,
                isFavoriteItem,
                onFavorite,
                onDelete,
                onRecovery
            )
        )

        // The count footer appears only when at least one item exists and appending has reached
        // the end.
        if (pagingItems.itemCount != 0) {
            if (pagingItems.loadState.append.endOfPaginationReached) {
                item(key = "endOfList") { endOfListItemContent(listCount) }
            }
        }

        when {
            // Only the first matching state adds a row. The order of priority is refresh loading,
            // then refresh error, then append loading, then append error.
            pagingItems.loadState.refresh is LoadState.Loading -> {
                item(key = "loading", content = {
                    LoadingNextPageItem()
                })
            }

            pagingItems.loadState.refresh is LoadState.Error -> {
                val e = pagingItems.loadState.refresh as LoadState.Error
                // No key is given here, so this row uses the default key based on its position.
                item {
                    refreshErrorItem(e, pagingItems)
                }
            }

            pagingItems.loadState.append is LoadState.Loading -> item(
                key = "loadingNextPage",
                content = {
                    LoadingNextPageItem()
                }
            )

            pagingItems.loadState.append is LoadState.Error -> {
                val e = pagingItems.loadState.append as LoadState.Error
                item {
                    appendErrorItem(e, pagingItems)
                }
            }
        }
    }

    // Drawn next to the column only once a refresh has finished with zero items. It is not shown
    // while loading or after an error.
    if (pagingItems.loadState.refresh is LoadState.NotLoading && pagingItems.itemCount == 0) {
        ContactEmptyView()
    }

    // Scroll back to the first item when requested.
    LaunchedEffect(scrollToTop) {
        // Jumps without animation. Calling onScrollCompleted lowers the flag again, so a later
        // request changes the key and restarts this effect.
        if (scrollToTop) {
            state.scrollToItem(0)
            onScrollCompleted()
        }
    }
}

/**
 * A centred 24dp ring with 10dp padding, used for both the refresh and the append loading rows.
 */
@Composable
fun LoadingNextPageItem(modifier: Modifier = Modifier) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(10.dp).wrapContentWidth(Alignment.CenterHorizontally)
    ) {
        OxDualRingIndicator(24.dp, 4.dp)
    }
}

/**
 * Shows the contact total in one centred line. A count above 1 uses the plural string, while 0 and
 * 1 use the singular string. For example, 2 gives contact_count_other and 1 gives
 * contact_count_one.
 */
@Composable
fun ContactCountView(itemCount: Int) {
    // The count is also passed as the format argument of whichever string is chosen.
    val message = if (itemCount > 1) {
        Res.string.contact_count_other
    } else {
        Res.string.contact_count_one
    }

    Row(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(message, itemCount),
            modifier = Modifier.padding(bottom = 2.dp),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = RendaVanTheme.typography.labelLarge
        )
    }
}

/**
 * An inline error row with the message on the left and a retry button on the right.
 */
@Composable
fun ErrorMessage(message: String, modifier: Modifier = Modifier, onClickRetry: () -> Unit) {
    Row(
        modifier = modifier
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the message all width not taken by the button, so a long message wraps
        // to two lines instead of pushing the button off the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = RendaVanTheme.colorScheme.dialogErrorIconTint,
            maxLines = 2
        )
        OxOutlinedButton(
            onClick = onClickRetry,
            content = {
                Text("Try again")
            }
        )
    }
}

/**
 * Fills the available space and centres an icon, the message and a retry button.
 */
@Composable
fun FullScreenError(message: String, onRetryClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .wrapContentSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(Res.drawable.no_connections),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = RendaVanTheme.colorScheme.secondaryText
            )
            Spacer(Modifier.height(4.dp))
            // Limited to two lines so a long error message cannot push the retry button far down
            // the screen.
            Text(
                text = message,
                color = RendaVanTheme.colorScheme.secondaryText,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
            Spacer(Modifier.height(32.dp))
            OxOutlinedButton(
                onClick = onRetryClick,
                content = {
                    Text("Try again")
                }
            )
        }
    }
}
