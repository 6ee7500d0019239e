package so.rework.app.ui.screens.base.component

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction

/**
 * A component that asks the user through a dialog and waits for the answer. UserActionDialogView
 * draws userActionDialog and reports the button pressed through onUserAction.
 */
interface UserActionDialogComponent {
    val userActionDialog: StateFlow<DialogInfo?>

    suspend fun showUserActionDialogAndWait(info: DialogInfo): DialogUserAction

    fun onUserAction(action: DialogUserAction)
}

/**
 * One dialog at a time: a second request waits until the first is answered. Cancelling the waiting
 * caller closes its dialog.
 */
class DefaultUserActionDialogComponent : UserActionDialogComponent {
    private val _userActionDialog = MutableStateFlow<DialogInfo?>(null)
    override val userActionDialog: StateFlow<DialogInfo?> = _userActionDialog.asStateFlow()
    private val mutex = Mutex()
    private var answer: CompletableDeferred<DialogUserAction>? = null

    override suspend fun showUserActionDialogAndWait(info: DialogInfo): DialogUserAction = mutex.withLock {
        val deferred = CompletableDeferred<DialogUserAction>()
        answer = deferred
        _userActionDialog.value = info
        try {
            deferred.await()
        } finally {
            answer = null
            _userActionDialog.value = null
        }
    }

    override fun onUserAction(action: DialogUserAction) {
        answer?.complete(action)
    }
}
