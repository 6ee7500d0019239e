package so.rework.app.ui.screens.mail

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.ui.model.SearchState

/** What the mail pane's parts share: the search bar's state (null before the first search). */
class MailStateStore {
    private val _searchState = MutableStateFlow<SearchState?>(null)
    val searchState: StateFlow<SearchState?> = _searchState.asStateFlow()

    fun updateSearchState(state: SearchState.MailSearchState?) {
        _searchState.value = state
    }

    val isSearchMode: Boolean get() = _searchState.value?.activate == true
}
