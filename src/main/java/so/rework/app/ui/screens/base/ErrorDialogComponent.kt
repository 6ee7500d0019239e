package so.rework.app.ui.screens.base

import com.ninefolders.hd3.domain.manager.SyncError
import kotlinx.coroutines.flow.StateFlow

/**
 * The list of failed syncs shown by ErrorListDialog; onDismiss closes it.
 */
interface ErrorDialogComponent {
    val errors: StateFlow<List<SyncError>>

    fun onDismiss()
}

class DefaultErrorDialogComponent(
    override val errors: StateFlow<List<SyncError>>,
    private val onDismissed: () -> Unit,
) : ErrorDialogComponent {
    override fun onDismiss() = onDismissed()
}
