package so.rework.app.ui.screens.base

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import com.ninefolders.hd3.domain.model.ToastDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import so.rework.app.extension.collectAsEffect
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.screens.base.component.ToastComponent

/**
 * Shows each toast of the component as a snackbar. A new toast replaces the one on screen; a
 * pressed action button is handed back to the component.
 */
@Composable
fun ToastComponent.ToastEffect(scope: CoroutineScope, snackbarHostState: OxSnackbarHostState) {
    toastBarState.collectAsEffect { toast ->
        snackbarHostState.currentSnackbarData?.dismiss()
        scope.launch {
            val result = snackbarHostState.showSnackbar(
                message = toast.messageText,
                actionLabel = toast.toastAction?.actionText,
                duration = if (toast.duration == ToastDuration.Long) SnackbarDuration.Long else SnackbarDuration.Short,
            )
            val action = toast.toastAction
            if (result == SnackbarResult.ActionPerformed && action != null) onToastAction(action)
        }
    }
}
