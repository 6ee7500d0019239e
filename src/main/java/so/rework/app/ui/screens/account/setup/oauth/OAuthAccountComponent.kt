package so.rework.app.ui.screens.account.setup.oauth

import com.ninefolders.hd3.domain.model.virtual.Person
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.data.manager.AppError
import so.rework.app.ui.model.ServerType
import so.rework.app.ui.screens.account.setup.AccountSetupStepComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent

/**
 * The sign-in step of account setup: verifies the address with the account server and, on Next,
 * adds the verified account.
 */
interface OAuthAccountComponent : AccountSetupStepComponent, ProgressBehaviorComponent {
    sealed interface UiState {
        data object Loading : UiState
        data class Error(val serverType: ServerType, val emailAddress: String) : UiState
        data class Success(val serverType: ServerType, val person: Person, val deviceId: String) : UiState
    }

    val uiState: StateFlow<UiState>
    val errorDialog: StateFlow<AppError?>

    fun onCancel()
    fun onNext()
    fun closeError() {}
}
