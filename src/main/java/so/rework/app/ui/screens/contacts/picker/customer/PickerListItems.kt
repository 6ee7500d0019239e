/*
 * Provides the rows and footer items for the customer picker's paging list. Each function reads
 * from the LazyPagingItems the view passes in. Both error rows retry through those same items.
 */
package so.rework.app.ui.screens.contacts.picker.customer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.ninefolders.hd3.domain.model.virtual.Contact
import so.rework.app.ui.screens.contacts.list.customer.component.ContactCountView
import so.rework.app.ui.screens.contacts.list.customer.component.ErrorMessage
import so.rework.app.ui.screens.contacts.list.customer.component.LoadingNextPageItem

/** The picker row of the contact at [index] (nothing until its page is loaded). */
@Composable
fun PagingListViewItem(
    pagingItems: LazyPagingItems<Contact>,
    selected: String?,
    onClickItem: (Contact) -> Unit,
    onDoubleClickItem: (Contact) -> Unit,
    isChecked: (String) -> Boolean,
    onCheckedChange: (Boolean, String, String) -> Unit,
    index: Int,
) {
    // Indexing LazyPagingItems also reports the access to the pager, which lets it fetch further
    // pages as the user scrolls.
    val contact = pagingItems[index] ?: return
    ContactPickerItemView(
        contact = contact,
        isSelected = contact.serverId == selected,
        onClickItem = onClickItem,
        onDoubleClickItem = onDoubleClickItem,
        isChecked = isChecked(contact.primaryEmail),
        onCheckedChange = onCheckedChange,
    )
}

@Composable
fun EndOfListItem(pagingItems: LazyPagingItems<Contact>) = ContactCountView(pagingItems.itemCount)

@Composable
fun LoadingItem() = LoadingNextPageItem()

@Composable
fun RefreshErrorItem(e: LoadState.Error, pagingItems: LazyPagingItems<Contact>) =
    ErrorMessage(e.error.message ?: e.error.toString(), Modifier.fillMaxWidth()) { pagingItems.retry() }

@Composable
fun AppendErrorItem(e: LoadState.Error, pagingItems: LazyPagingItems<Contact>) =
    ErrorMessage(e.error.message ?: e.error.toString(), Modifier.fillMaxWidth()) { pagingItems.retry() }
