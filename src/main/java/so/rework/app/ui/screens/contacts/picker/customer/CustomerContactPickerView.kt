/*
 * Shows a paged, checkable list of customer contacts for picking. CustomerContactPickerView reads
 * the component's data mode and passes it to CustomerListView. CustomerListView collects both the
 * normal and the search paging streams plus the set of checked emails, shows one stream through
 * PagingListView, and sends each toggle back to the component's onCheckItem. PagingListView lays
 * out the rows, then at most one status footer for loading or errors, and shows an empty view once
 * the first load finishes with no rows.
 */
package so.rework.app.ui.screens.contacts.picker.customer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import app.cash.paging.compose.collectAsLazyPagingItems
import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.virtual.Contact
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.screens.contacts.list.component.ContactEmptyView
import so.rework.app.ui.screens.contacts.list.component.ContactListContainer
import so.rework.app.ui.screens.contacts.list.customer.DataMode
import so.rework.app.ui.screens.contacts.list.customer.component.LoadingNextPageItem

@Composable
fun CustomerContactPickerView(
    component: DefaultCustomerContactPickerComponent
) {
    // collectAsState recomposes this view each time the component emits a new mode.
    val mode by component.dataMode.collectAsState()

    CustomerListView(mode = mode, component)
}

@Composable
fun CustomerListView(
    mode: DataMode,
    component: DefaultCustomerContactPickerComponent
) {
    // Both paging streams are collected on every composition, so a mode change only swaps which
    // collected list is shown.
    val pagingItems = component.pagingData.collectAsLazyPagingItems()
    val checkedItems by component.checkedItems.collectAsState()

    val searchPagingItems = component.searchPagingData.collectAsLazyPagingItems()

    ContactListContainer(Modifier, false) {
        // Any mode other than NORMAL shows the search results.
        val items = if (mode == DataMode.NORMAL) {
            pagingItems
        } else {
            searchPagingItems
        }

        // A tap flips the email's current state: if checkedItems already holds it, onCheckItem
        // gets false and the contact is unchecked, otherwise it gets true.
        PagingListView(
            pagingItems = items,
            selected = null,
            onClickItem = {
                val email = it.primaryEmail

                component.onCheckItem(
                    !checkedItems.contains(email),
                    it.getStructuredName(),
                    email
                )
            },
            onDoubleClickItem = {},
            isChecked = {
                checkedItems.contains(it)
            },
            scrollToTop = false,
            onCheckedChange = { isChecked, name, email ->
                component.onCheckItem(isChecked, name, email)
            }
        )
    }
}

@Composable
private fun PagingListView(
    pagingItems: LazyPagingItems<Contact>,
    selected: String?,
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isChecked: (String) -> Boolean = { false },
    scrollToTop: Boolean,
    onCheckedChange: (Boolean, String, String) -> Unit = { _, _, _ -> },
) {
    // Kept so the list can be scrolled back to the top when requested.
    val lazyListState = rememberLazyListState()

    OxScrollableLazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 8.dp),
        state = lazyListState
    ) {
        // Each row key joins serverId and the first email. peek reads an item without triggering a
        // page load, and an item that is not loaded yet gives "list_null_null".
        items(
            count = pagingItems.itemCount,
            key = { index ->
                "list_${pagingItems.peek(index)?.serverId}_${(pagingItems.peek(index)?.emailList?.firstOrNull() as ContactField.EmailAddress?)?.emailAddress}"
            },
            itemContent = { index ->
                PagingListViewItem(
                    pagingItems = pagingItems,
                    selected = selected,
                    onClickItem = onClickItem,
                    onDoubleClickItem = onDoubleClickItem,
                    isChecked = isChecked,
                    onCheckedChange = onCheckedChange,
                    index = index
                )
            }
        )

        // Only show "endOfList" when there are actual items and we've reached the end.
        if (pagingItems.itemCount != 0 && pagingItems.loadState.append.endOfPaginationReached) {
            // Added only when rows exist and appending has reached the last page.
            item("endOfList") {
                EndOfListItem(pagingItems)
            }
        }

        // Load/Error states
        when (val refresh = pagingItems.loadState.refresh) {
            is LoadState.Loading -> item("loading") { LoadingItem() }
            is LoadState.Error -> item { RefreshErrorItem(refresh, pagingItems) }
            else -> {
                // Append states are checked only when refresh is neither Loading nor Error, so the
                // list shows at most one loading or error footer.
                when (val append = pagingItems.loadState.append) {
                    is LoadState.Loading -> item("loadingNextPage") { LoadingNextPageItem() }
                    is LoadState.Error -> item { AppendErrorItem(append, pagingItems) }
                    else -> {}
                }
            }
        }

    }

    // This check runs outside the column, so the empty view is drawn beside the list rather than
    // as a row in it.
    val refreshState = pagingItems.loadState.refresh
    if (refreshState is LoadState.NotLoading && pagingItems.itemCount == 0) {
        // 빈 화면 표시
        ContactEmptyView(isPickerMode = true)
    }

    // The effect restarts whenever scrollToTop changes, and only a true value jumps the list to
    // index 0.
    LaunchedEffect(scrollToTop) {
        if (scrollToTop) {
            lazyListState.scrollToItem(0)
        }
    }
}
