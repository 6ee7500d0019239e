/*
 * Runs the sign-in step. The init block starts signIn at once. signIn shows a modal progress
 * dialog while the account repository signs in, then publishes Success with the account's name,
 * address and device id, or publishes Error and opens an error dialog. The signed-in entity is
 * kept in signedIn. onNext adds that entity and reports through onAccountAdded, or, if no sign-in
 * has succeeded yet, signs in again. onCancel stops a running sign-in and goes back.
 */
package so.rework.app.ui.screens.account.setup.oauth

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.LogResult
import com.ninefolders.hd3.domain.model.virtual.Person
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.data.manager.AppError
import so.rework.app.ui.model.ErrorDialogState
import so.rework.app.ui.model.ServerType
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent

/**
 * Signs the address in with the account server as soon as the step opens; Next adds the verified
 * account, or signs in again after a failure.
 */
class DefaultOAuthAccountComponent(
    componentContext: ComponentContext,
    private val serverType: ServerType,
    private val emailAddress: String,
    override val onBack: () -> Unit,
    private val onAccountAdded: () -> Unit,
) : OAuthAccountComponent, ComponentContext by componentContext,
    ProgressBehaviorComponent by DefaultProgressBehaviorComponent(
        componentContext.coroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    ) {

    /**
     * This is a second lifecycle scope, apart from the one given to the progress delegate.
     * addAccount runs in it, so adding an account shows no progress dialog.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val accountRepository = ServiceLocator.accountRepository

    private val _uiState = MutableStateFlow<OAuthAccountComponent.UiState>(OAuthAccountComponent.UiState.Loading)
    override val uiState: StateFlow<OAuthAccountComponent.UiState> = _uiState.asStateFlow()

    private val _errorDialog = MutableStateFlow<AppError?>(null)
    override val errorDialog: StateFlow<AppError?> = _errorDialog.asStateFlow()

    /**
     * Set only after a successful sign-in. onNext reads null as "sign in again" rather than "add".
     */
    private var signedIn: AccountEntity? = null
    private var job: Job? = null

    override val onMoreInformation: () -> Unit = {}
    override val onReportProblem: suspend () -> LogResult = { LogResult.Nothing }

    init {
        signIn()
    }

    private fun signIn() {
        // Resets to Loading first, so a retry after Error shows the loading state again.
        _uiState.value = OAuthAccountComponent.UiState.Loading
        job = launchLoading(modal = true) {
            try {
                val account = accountRepository.signIn(serverType.protocolType, emailAddress)
                signedIn = account
                _uiState.value = OAuthAccountComponent.UiState.Success(
                    serverType,
                    Person(account.displayName, account.emailAddress),
                    account.deviceId,
                )
            } catch (e: MessagingException) {
                fail(e)
            }
        }
    }

    /**
     * The step becomes Error with the address that was tried, and the dialog shows the exception
     * as an AppError until closeError clears it.
     */
    private suspend fun fail(e: MessagingException) {
        _uiState.value = OAuthAccountComponent.UiState.Error(serverType, emailAddress)
        _errorDialog.value = ErrorDialogState.createState(e).toError()
    }

    override fun onCancel() {
        // Cancelling the job also ends its progress dialog, because the delegate's runWithDialog
        // resets the dialog to Done in its finally block.
        job?.cancel()
        onBack()
    }

    override fun onNext() {
        // With no verified account, Next acts as a retry: return signIn() starts a fresh sign-in
        // and leaves onNext.
        val account = signedIn ?: return signIn()
        scope.launch {
            try {
                // If this throws MessagingException, fail replaces Success with Error while
                // signedIn stays set. The next Next therefore tries to add the same account again
                // instead of signing in.
                accountRepository.addAccount(account)
                onAccountAdded()
            } catch (e: MessagingException) {
                fail(e)
            }
        }
    }

    override fun closeError() {
        _errorDialog.value = null
    }
}
