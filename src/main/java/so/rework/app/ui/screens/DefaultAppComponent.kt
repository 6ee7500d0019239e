/*
 * Holds a window's root navigation: a single-entry stack that starts at the given config and moves
 * from account setup to the main panes once an account is added. It exposes window state (screen
 * style, minimum size, open and exit flags) as StateFlows for the window code to collect. Keyboard
 * shortcuts and requests to show the outbox, an event, a chat or an oracle query are passed to the
 * main component, and nothing happens while setup is active.
 */
package so.rework.app.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.ninefolders.hd3.domain.model.AppPane
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.replaceAll
import com.arkivanov.decompose.value.Value
import com.ninefolders.hd3.domain.entity.ChatItemEntity
import com.ninefolders.hd3.domain.model.AppWindowClass
import java.awt.Dimension
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.model.EventId
import so.rework.app.ui.screens.account.setup.AccountSetupComponent
import so.rework.app.ui.screens.account.setup.DefaultAccountSetupComponent
import so.rework.app.ui.screens.mail.MailPaneComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.windowSize
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.TestWindow

/**
 * The root of a window: account setup while no account is added, the main panes after that.
 */
class DefaultAppComponent(
    componentContext: ComponentContext,
    initializeScreenStyle: AppWindowState,
    private val webViewEngine: WebViewEngine,
    private val appRouter: AppRouter,
    private val appWindowClass: AppWindowClass,
    screenConfig: Config,
) : ComponentContext by componentContext {

    sealed interface Config {
        data object AccountSetup : Config
        data object Main : Config
    }

    sealed interface Child {
        class AccountSetup(val component: AccountSetupComponent) : Child
        class Main(val component: DefaultAppMainPanePaneComponent) : Child
    }

    private val navigation = StackNavigation<Config>()

    /**
     * With a null serializer the stack is not saved for restore. The back button is not handled,
     * so there is no way back from Main to setup through this stack.
     */
    val stack: Value<ChildStack<Config, Child>> = childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = screenConfig,
        handleBackButton = false,
        childFactory = ::child,
    )

    private val _screenStyle = MutableStateFlow(initializeScreenStyle)
    val screenStyle: StateFlow<AppWindowState> = _screenStyle.asStateFlow()

    /**
     * Starts at the theme's minimum window size; setMinimumWindowSize replaces it.
     */
    private val _minimumWindowSize = MutableStateFlow(RendaVanTheme.windowSize.minimumWindow)
    val minimumWindowSize: StateFlow<Dimension> = _minimumWindowSize.asStateFlow()

    /**
     * Only exit sets this to true, and nothing here sets it back.
     */
    private val _exitApplication = MutableStateFlow(false)
    val exitApplication: StateFlow<Boolean> = _exitApplication.asStateFlow()

    private val _isOpen = MutableStateFlow(true)
    val isOpen: StateFlow<Boolean> = _isOpen.asStateFlow()

    private fun child(config: Config, context: ComponentContext): Child = when (config) {
        // Setup's completion callback is showMainScreen, which is the only navigation this class
        // makes.
        Config.AccountSetup -> Child.AccountSetup(
            DefaultAccountSetupComponent(context, onAccountAdded = ::showMainScreen)
        )

        Config.Main -> Child.Main(DefaultAppMainPanePaneComponent(context, appRouter, webViewEngine))
    }

    private fun showMainScreen() {
        // replaceAll drops the setup entry, so its component is destroyed rather than kept under
        // Main.
        navigation.replaceAll(Config.Main)
        _screenStyle.value = AppWindowState.MainScreen
    }

    fun setMinimumWindowSize(size: Dimension) {
        _minimumWindowSize.value = size
    }

    /**
     * Reads the stack's current value, so it reflects the latest navigation without subscribing.
     */
    fun isSetupState(): Boolean = stack.value.active.instance is Child.AccountSetup

    fun setOpen(open: Boolean) {
        _isOpen.value = open
    }

    fun exit() {
        _exitApplication.value = true
    }

    /**
     * Null while account setup is active, which makes each forwarding method below do nothing
     * then.
     */
    private fun main(): DefaultAppMainPanePaneComponent? = (stack.value.active.instance as? Child.Main)?.component

    fun onShowSettings() {
        main()?.onShowSettings()
    }

    fun showTestWindow() {
        appRouter.open(TestWindow(appRouter))
    }

    /**
     * Ctrl (Cmd on macOS) with 1 to 6 opens the panes in the navigation rail's order; a key-down also
     * goes to the mail pane's open thread detail (find: Ctrl+F, F3, Escape), wherever the focus is.
     */
    fun doShortcut(event: KeyEvent): Boolean {
        // Returns false, meaning the event is not consumed, while setup is shown.
        val main = main() ?: return false
        if (event.type == KeyEventType.KeyDown) {
            // The thread detail gets every key-down, even one that the pane shortcut below also
            // consumes. Key-ups are not passed on.
            val mail = main.panelSlot.value.active.instance as? MailPaneComponent
            (mail?.children?.value?.active?.instance as? ThreadDetailComponent)?.onShortcutKey(event)
        }
        // Only key-downs with Ctrl or Meta held can be pane shortcuts; any other event goes on
        // unconsumed.
        if (event.type != KeyEventType.KeyDown || !(event.isCtrlPressed || event.isMetaPressed)) return false
        // The key's position picks the pane. For example, Ctrl+3 gives index 2 and opens
        // AppPane.entries[2]. Keys outside One..Six return false. Indexing the entries assumes
        // AppPane declares at least six.
        val index = paneKeys.indexOf(event.key).takeIf { it >= 0 } ?: return false
        main.showPane(AppPane.entries[index])
        return true
    }

    suspend fun showOutbox(accountId: Long) {
        main()?.showOutbox(accountId)
    }

    suspend fun showEvent(argument: EventId) {
        main()?.showEvent(argument)
    }

    suspend fun showOfficeOracle(queryStr: String) {
        main()?.showOfficeOracle(queryStr)
    }

    suspend fun showChat(argument: ChatItemEntity) {
        main()?.showChat(argument)
    }

    /**
     * The number keys in order; a key's index in this list selects the AppPane entry.
     */
    private companion object {
        val paneKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six)
    }
}
