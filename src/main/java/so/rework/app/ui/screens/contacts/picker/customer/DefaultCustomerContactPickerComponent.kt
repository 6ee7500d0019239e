/*
 * Serves the picker's customer contacts through two pagers: an unfiltered one for normal mode and
 * one for search that reads the current query each time it builds a source. dataMode tells the
 * view which of the two to show. Checking writes into the shared checked map, and checkedItems and
 * checkedNames are read back from it.
 */
package so.rework.app.ui.screens.contacts.picker.customer

import app.cash.paging.Pager
import app.cash.paging.PagingConfig
import app.cash.paging.PagingData
import app.cash.paging.cachedIn
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactPagingSource
import so.rework.app.ui.screens.contacts.list.customer.DataMode

/**
 * Picks people from the customer contacts: every contact page by page, or the matches of
 * [query]. [checkedNames] keeps the name each checked address came with.
 */
class DefaultCustomerContactPickerComponent(
    scope: CoroutineScope,
    private val repository: CustomerContactRepository,
    private val query: StateFlow<String>,
    private val checked: MutableStateFlow<Map<String, String?>> = MutableStateFlow(emptyMap()),
) {
    /**
     * The initial value is computed from query.value, so dataMode is correct before the mapped
     * flow first emits.
     */
    val dataMode: StateFlow<DataMode> = query.map { if (it.isBlank()) DataMode.NORMAL else DataMode.SEARCH }
        .stateIn(scope, SharingStarted.Eagerly, if (query.value.isBlank()) DataMode.NORMAL else DataMode.SEARCH)

    /**
     * Both pagers load 30 contacts per page without placeholders and are cached in scope, so they
     * survive recomposition.
     */
    val pagingData: Flow<PagingData<Contact>> = Pager(PagingConfig(pageSize = 30, enablePlaceholders = false)) {
        CustomerContactPagingSource(repository, CustomerContactFilter())
    }.flow.cachedIn(scope)

    /**
     * This holds the most recent search source; the pager's factory replaces it each time it
     * builds a new one.
     */
    private var searchSource: CustomerContactPagingSource? = null
    val searchPagingData: Flow<PagingData<Contact>> = Pager(PagingConfig(pageSize = 30, enablePlaceholders = false)) {
        // The query is read when the source is created, so a new query only takes effect once the
        // old source is invalidated.
        CustomerContactPagingSource(repository, CustomerContactFilter(query = query.value.trim())).also { searchSource = it }
    }.flow.cachedIn(scope)

    val checkedItems: StateFlow<List<String>> = checked.map { it.keys.toList() }
        .stateIn(scope, SharingStarted.Eagerly, checked.value.keys.toList())

    /** The checked addresses with their names. */
    val checkedNames: StateFlow<Map<String, String?>> = checked.asStateFlow()

    init {
        // drop(1) skips the StateFlow's current value, so only real changes invalidate; each one
        // makes the pager build a new source with the new trimmed query.
        query.drop(1).onEach { searchSource?.invalidate() }.launchIn(scope)
    }

    fun onCheckItem(check: Boolean, name: String?, email: String) {
        // Entries without an email are ignored, because the email is the map key.
        if (email.isEmpty()) return
        // Checking an address that is already checked replaces its stored name, and unchecking
        // removes it whatever name it had.
        checked.update { if (check) it + (email to name) else it - email }
    }
}
