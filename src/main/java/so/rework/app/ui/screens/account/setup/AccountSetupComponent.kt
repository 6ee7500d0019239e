/*
 * Runs account setup as a navigation stack: the service list first, then a sign-in step for the
 * chosen service and address. The view writes the typed address into the shared emailAddress flow.
 * onServiceSelected reads that flow and, when its checks pass, pushes a SignIn configuration,
 * which childFactory turns into an OAuth sign-in component. That component pops itself on back and
 * reports success through the onAccountAdded callback that the owner passed in.
 */
package so.rework.app.ui.screens.account.setup

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.pop
import com.arkivanov.decompose.router.stack.pushNew
import com.arkivanov.decompose.value.Value
import kotlinx.coroutines.flow.MutableStateFlow
import so.rework.app.ui.model.ServerType
import so.rework.app.ui.screens.account.setup.oauth.DefaultOAuthAccountComponent
import so.rework.app.ui.screens.account.setup.oauth.OAuthAccountComponent

/**
 * Account setup: choose the service and type the address, then sign in.
 */
interface AccountSetupComponent {
    val stack: Value<ChildStack<*, Child>>
    val emailAddress: MutableStateFlow<String>

    /** Starts the sign-in step for a supported service and a typed address. */
    fun onServiceSelected(serverType: ServerType)

    sealed interface Child {
        data object ChooseService : Child
        class SignIn(val component: OAuthAccountComponent) : Child
    }
}

class DefaultAccountSetupComponent(
    componentContext: ComponentContext,
    private val onAccountAdded: () -> Unit,
) : AccountSetupComponent, ComponentContext by componentContext {

    private sealed interface Config {
        data object ChooseService : Config
        /**
         * The address is copied into the configuration when it is pushed, so later edits to
         * emailAddress leave an open sign-in step unchanged.
         */
        data class SignIn(val serverType: ServerType, val emailAddress: String) : Config
    }

    private val navigation = StackNavigation<Config>()

    override val emailAddress = MutableStateFlow("")

    /**
     * With a null serializer the configurations are not saved, so a recreated stack starts again
     * at ChooseService.
     */
    override val stack: Value<ChildStack<*, AccountSetupComponent.Child>> = childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = Config.ChooseService,
        handleBackButton = true,
        childFactory = { config, context ->
            when (config) {
                Config.ChooseService -> AccountSetupComponent.Child.ChooseService
                is Config.SignIn -> AccountSetupComponent.Child.SignIn(
                    DefaultOAuthAccountComponent(
                        componentContext = context,
                        serverType = config.serverType,
                        emailAddress = config.emailAddress,
                        onBack = { navigation.pop() },
                        onAccountAdded = onAccountAdded,
                    )
                )
            }
        },
    )

    override fun onServiceSelected(serverType: ServerType) {
        val address = emailAddress.value.trim()
        if (serverType.supported && address.isNotEmpty()) {
            // pushNew pushes only when the configuration differs from the top one. Config.SignIn
            // is a data class, so a repeated click with the same service and address adds no
            // second step.
            navigation.pushNew(Config.SignIn(serverType, address))
        }
    }
}
