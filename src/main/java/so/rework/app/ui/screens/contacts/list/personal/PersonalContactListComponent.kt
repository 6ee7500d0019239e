/*
 * Exposes one personal folder's contacts as a StateFlow that the list view reads. The repository's
 * contact stream is combined with the search query and filtered again whenever either one changes.
 * Selection is forwarded to the toolbar as a PersonalContactItem, and dialog behaviour is
 * delegated to the given dialogs object. The scroll flag works as a one-shot signal:
 * requestScrollToTop sets it and clearScrollTo resets it.
 */
package so.rework.app.ui.screens.contacts.list.personal

import com.ninefolders.hd3.domain.model.virtual.People
import com.ninefolders.hd3.domain.repository.ContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.ContactListComponent
import so.rework.app.ui.screens.contacts.toolbar.ContactToolbarComponent

/** A personal contact selected in a list. */
data class PersonalContactItem(val contact: People) : ContactItem

/** The contacts of one personal folder. */
interface PersonalContactListComponent : ContactListComponent, UserActionDialogComponent {
    val viewContactList: StateFlow<List<People>>
    val isLoading: StateFlow<Boolean>
    /**
     * This stays true after requestScrollToTop until clearScrollTo sets it back to false.
     */
    val scrollTo: StateFlow<Boolean>

    fun clearScrollTo()
    fun onContactSelected(people: People)
    fun loadContactPhoto(id: Long): ByteArray?
}

/** The contacts of [folder] from the store, filtered by the pane's search [query]. */
class DefaultPersonalContactListComponent(
    folder: PersonalContactFolder,
    scope: CoroutineScope,
    private val repository: ContactRepository,
    query: StateFlow<String>,
    loading: StateFlow<Boolean>,
    toolbarFactory: (PersonalContactListComponent) -> ContactToolbarComponent,
    dialogs: UserActionDialogComponent,
) : PersonalContactListComponent, UserActionDialogComponent by dialogs {
    /**
     * toolbarComponent is assigned first, so the factory runs while viewContactList and the other
     * properties below are not yet initialized and must not read them.
     */
    override val toolbarComponent: ContactToolbarComponent = toolbarFactory(this)

    /**
     * Eager sharing starts collecting at once and holds an empty list until the repository's first
     * emission.
     */
    override val viewContactList: StateFlow<List<People>> = combine(repository.contacts(folder.id), query) { list, q ->
        val text = q.trim().lowercase()
        // A blank or whitespace-only query returns the folder's list unchanged. Otherwise a
        // contact matches when its display name, company or any email address contains the query,
        // ignoring case. For example, " Ann " matches "Joanna".
        if (text.isEmpty()) list else list.filter { p ->
            (listOfNotNull(p.displayName, p.organization?.company) + p.emails.orEmpty().mapNotNull { it.emailAddress }).any { it.lowercase().contains(text) }
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * The given loading flow is passed through, so loading is decided outside this component.
     */
    override val isLoading: StateFlow<Boolean> = loading

    private val _scrollTo = MutableStateFlow(false)
    override val scrollTo: StateFlow<Boolean> = _scrollTo.asStateFlow()

    override fun clearScrollTo() {
        _scrollTo.value = false
    }

    /** Asks the list to scroll back to its top (after a sync or a search). */
    fun requestScrollToTop() {
        _scrollTo.value = true
    }

    override fun onContactSelected(people: People) {
        toolbarComponent.updateSingleSelection(PersonalContactItem(people))
    }

    /**
     * Photo bytes come from the repository by contact id and may be null.
     */
    override fun loadContactPhoto(id: Long): ByteArray? = repository.loadPhoto(id)
}
