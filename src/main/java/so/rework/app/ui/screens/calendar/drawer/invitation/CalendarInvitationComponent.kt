/*
 * Exposes one account's calendar invitations and sends Accept or Decline answers for them through
 * the repository. invitations is the repository's shared list filtered by accountId. loading holds
 * the ids whose answer is in flight, and error holds the last failure message; the dialog view
 * reads all three. onRespond marks the id, answers in a coroutine, and calls onDismiss once the
 * account has no invitations left.
 */
package so.rework.app.ui.screens.calendar.drawer.invitation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.entity.CalendarInvitationEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.CalendarRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The calendar sharing invitations of one account; each can be accepted or declined. */
class CalendarInvitationComponent(
    componentContext: ComponentContext,
    private val repository: CalendarRepository,
    private val accountId: Long,
    private val onDismiss: () -> Unit,
) : ComponentContext by componentContext {
    /**
     * Essenty's lifecycle scope is cancelled when the component is destroyed, and that also
     * cancels any answer still being sent.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    /**
     * The filtered current value seeds the flow, so the first read already holds the list before
     * the mapped flow emits.
     */
    val invitations: StateFlow<List<CalendarInvitationEntity>> = repository.invitations
        .map { list -> list.filter { it.accountId == accountId } }
        .stateIn(scope, SharingStarted.Eagerly, repository.invitations.value.filter { it.accountId == accountId })
    private val _loading = MutableStateFlow<Set<Long>>(emptySet())
    /** The invitations whose answer is being sent. */
    val loading: StateFlow<Set<Long>> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun onRespond(invitation: CalendarInvitationEntity, accept: Boolean) {
        // The id is marked before the coroutine starts, so the view swaps the row's buttons for a
        // spinner at once.
        _loading.value += invitation.id
        scope.launch {
            try {
                repository.respondInvitation(invitation.id, accept)
                // The repository's list is checked after the answer. Once no invitation of this
                // account is left, the dialog closes itself.
                if (repository.invitations.value.none { it.accountId == accountId }) onDismiss()
            } catch (e: MessagingException) {
                // Only MessagingException is caught. Its message stays shown until a later failure
                // replaces it.
                _error.value = e.message
            } finally {
                // The id is removed on success and on failure alike, so the row's buttons come
                // back.
                _loading.value -= invitation.id
            }
        }
    }

    fun onDismissClicked() = onDismiss()
}
