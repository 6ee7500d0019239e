/*
 * Renders the personal contact list from a PersonalContactListComponent by collecting its
 * selection, contact list, loading and scroll flags as Compose state. It shows either an empty
 * placeholder or a lazy list of contacts, with a centered spinner drawn on top while loading. When
 * the component raises scrollTo, the list animates to its first row and then hands the flag back
 * through clearScrollTo.
 */
package so.rework.app.ui.screens.contacts.list.personal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.no_contacts

import com.ninefolders.hd3.domain.model.virtual.People

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.screens.contacts.list.component.ContactEmptyView
import so.rework.app.ui.screens.contacts.list.component.ContactListContainer

@Composable
fun PersonalContactListView(
    component: PersonalContactListComponent,
) {
    // A non-null selection is cast to PersonalContactItem and its contact id is passed down as the
    // selected id; no selection becomes 0L.
    val selection by component.toolbarComponent.selection.collectAsState()

    ContactListContainer(
        Modifier,
    ) {
        val contactList by component.viewContactList.collectAsState()
        val isLoading by component.isLoading.collectAsState()

        // Remembered here rather than inside ContactListView, so the same scroll state is kept
        // while the list is swapped for the empty view and back.
        val listState = rememberLazyListState()

        // Empty view
        if (contactList.isEmpty()) {
            ContactEmptyView(
                title = stringResource(Res.string.no_contacts),
                icon = painterResource(Res.drawable.no_contacts),
            )
        } else {
            // people list.
            ContactListView(
                component = component,
                viewContactList = contactList,
                listState = listState,
                selected = selection?.let {
                    (it as PersonalContactItem).contact.id
                } ?: 0L,
                onItemSelected = component::onContactSelected
            )
        }

        // Loading view.
        if (isLoading) {
            // Placed after both branches, so the spinner is drawn with the list or the empty view
            // rather than in place of them.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
fun ContactListView(
    component: PersonalContactListComponent,
    viewContactList: List<People>,
    listState: LazyListState,
    selected: Long,
    onItemSelected: (People) -> Unit
) {
    val scrollTo by component.scrollTo.collectAsState()
    OxScrollableLazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 8.dp),
        state = listState,
    ) {
        // Rows are keyed by contact id so they keep their identity when the list changes; each row
        // gets its index and the full list.
        itemsIndexed(
            items = viewContactList,
            key = { _, item -> item.id }
        ) { index, _ ->
            ContactListItem(index, viewContactList, component, selected, onItemSelected)
        }
    }
    // Scroll to top when the flag is set
    LaunchedEffect(scrollTo) {
        // The effect restarts on each change of scrollTo, and a false value does nothing.
        if (scrollTo) {
            try {
                listState.animateScrollToItem(0)
            } finally {
                // This is cleared only after the animation ends or is cancelled (e.g. by a manual
                // scroll), because changing the key earlier would cancel this effect mid-scroll.
                component.clearScrollTo()
            }
        }
    }
}
