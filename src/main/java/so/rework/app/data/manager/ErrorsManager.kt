package so.rework.app.data.manager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The last error to show app-wide; [clear] once the user has seen it. */
class ErrorsManager {
    private val _error = MutableStateFlow<AppError?>(null)
    val error: StateFlow<AppError?> = _error.asStateFlow()

    fun report(error: AppError) {
        _error.value = error
    }

    fun clear() {
        _error.value = null
    }
}
