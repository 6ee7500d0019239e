/*
 * Holds the sign-in form's text in two StateFlows, both starting empty. login hands the current
 * values to onLogin and dismiss calls onDismiss, with no checking here.
 */
package so.rework.app.ui.screens.settings.services.directcloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Sign-in to the cloud storage service: the user's id and password, checked by [onLogin]. */
class CloudStorageLoginComponent(
    private val onLogin: (userId: String, password: String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    private val _userId = MutableStateFlow("")
    val userId: StateFlow<String> = _userId.asStateFlow()
    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    fun updateUserId(text: String) {
        _userId.value = text
    }

    fun updatePassword(text: String) {
        _password.value = text
    }

    /**
     * Passes whatever text is current, empty strings included.
     */
    fun login() = onLogin(_userId.value, _password.value)

    fun dismiss() = onDismiss()
}
