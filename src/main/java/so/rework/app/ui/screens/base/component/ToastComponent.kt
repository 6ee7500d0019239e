package so.rework.app.ui.screens.base.component

import com.ninefolders.hd3.domain.model.ToastAction
import com.ninefolders.hd3.domain.model.ToastBarState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * A component whose toasts ToastEffect shows as snackbars; onToastAction runs when the user
 * presses a toast's button.
 */
interface ToastComponent {
    val toastBarState: SharedFlow<ToastBarState>

    fun onToastAction(action: ToastAction)
}

/**
 * Shows the toasts of the given flow; a pressed button runs the toast's undo action.
 */
class DefaultToastComponent(
    override val toastBarState: SharedFlow<ToastBarState>,
    private val scope: CoroutineScope,
) : ToastComponent {
    override fun onToastAction(action: ToastAction) {
        val undo = action.uiAction ?: return
        scope.launch { undo.undo() }
    }
}
