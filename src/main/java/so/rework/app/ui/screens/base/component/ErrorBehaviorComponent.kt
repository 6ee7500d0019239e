package so.rework.app.ui.screens.base.component

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.manager.AppError

/**
 * A component that shows its failures in an error dialog until the user closes it.
 */
interface ErrorBehaviorComponent {
    val errorDialog: StateFlow<AppError?>

    fun showError(error: AppError)

    fun closeError()
}

class DefaultErrorBehaviorComponent : ErrorBehaviorComponent {
    private val _errorDialog = MutableStateFlow<AppError?>(null)
    override val errorDialog: StateFlow<AppError?> = _errorDialog.asStateFlow()

    override fun showError(error: AppError) {
        _errorDialog.value = error
    }

    override fun closeError() {
        _errorDialog.value = null
    }
}
