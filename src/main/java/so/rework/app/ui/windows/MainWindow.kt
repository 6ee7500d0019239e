/*
 * Builds the main application window around a DefaultAppComponent root and switches it between a
 * fixed setup layout and a resizable main layout, following the component's screenStyle flow. In
 * the resizable layout it restores size, placement and position from WindowStateRepository, falls
 * back to the size preferences and then to the theme's initial size, and writes the current
 * geometry back on close or exit. App-wide system events from AppStateManager drive visibility,
 * wake-up, the chat background flag and a network reachability recheck. Visibility lives in a
 * private StateFlow that view() collects and that showWindow, AppReopened and a declined close
 * write.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_title
import app.rendavan.desktop.webview.WebViewEngine

import com.arkivanov.decompose.DefaultComponentContext
import com.ninefolders.hd3.domain.chat.ChatAppManager
import com.ninefolders.hd3.domain.entity.ChatItemEntity
import com.ninefolders.hd3.domain.manager.AppStateManager
import com.ninefolders.hd3.domain.manager.NetworkManager
import com.ninefolders.hd3.domain.model.AppWindowClass
import com.ninefolders.hd3.domain.model.WindowStateInfo
import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import com.ninefolders.hd3.domain.model.eventbus.SystemEvent
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.ninefolders.hd3.domain.repository.WindowStateRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import so.rework.app.data.ServiceLocator
import so.rework.app.extension.collectAsEffect
import so.rework.app.extension.isInAppAppMenus
import so.rework.app.system.currentOs
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.model.EventId
import so.rework.app.ui.screens.AppScreen
import so.rework.app.ui.screens.DefaultAppComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.toDimension
import so.rework.app.ui.theme.windowSize
import so.rework.app.ui.windows.component.AppMenuBar
import so.rework.jni.RendaVanSystem

/**
 * The lambda given to AppWindow receives a lifecycle and builds the root component, so
 * rootComponent is tied to the window's lifecycle rather than created in view().
 */
class MainWindow(
    private val webViewEngine: WebViewEngine,
    private val defaultWindowSize: DpSize,
    private val defaultPosition: WindowPosition,
    private val windowPlacement: WindowPlacement,
    private val initializeScreenStyle: AppWindowState,
    private val screenConfig: DefaultAppComponent.Config,
    private val closeSplashScreen: (suspend (Long) -> Unit)?,
    appRouter: AppRouter
) : AppWindow<DefaultAppComponent>(appRouter, { lifecycle ->
    val context = DefaultComponentContext(lifecycle)
    /**
     * The component is tagged AppWindowClass.Main and starts with the constructor's screen style
     * and screen config; later style changes arrive through rootComponent.screenStyle.
     */
    DefaultAppComponent(context, initializeScreenStyle, webViewEngine, appRouter, AppWindowClass.Main, screenConfig)
}) {
    // These services are read from ServiceLocator once, when the window is constructed.
    private val windowStateRepository: WindowStateRepository =
        ServiceLocator.windowStateRepository
    private val appStateManager: AppStateManager = ServiceLocator.appStateManager
    private val preferenceRepository: PreferenceRepository =
        ServiceLocator.preferenceRepository
    private val networkManager: NetworkManager = ServiceLocator.networkManager
    private val chatAppManager: ChatAppManager = ServiceLocator.chatAppManager

    // Starts true so the window shows on first composition; only this class writes it, through
    // emit.
    private val _isVisible = MutableStateFlow(true)
    private val isVisible = _isVisible.asStateFlow()

    // Forwards to the root component, which owns navigation; the same holds for showEvent,
    // showOfficeOracle and showChat below.
    suspend fun showOutbox(accountId: Long) {
        rootComponent.showOutbox(accountId)
    }

    @Composable
    override fun view() {
        val scope = rememberCoroutineScope()
        val isVisible by isVisible.collectAsState()
        val headerTitle = stringResource(Res.string.app_title)
        val isResizable = remember { mutableStateOf(false) }
        val minimumWindowSize by rootComponent.minimumWindowSize.collectAsState()
        // These constructor values seed the first frame only; the effects below overwrite size and
        // placement once the screen style is known.
        val windowState = rememberWindowState(
            placement = windowPlacement,
            isMinimized = false,
            position = defaultPosition,
            size = defaultWindowSize
        )

        val appScreenStyle = rootComponent.screenStyle.collectAsState().value
        // Keyed on the style, so it reruns on each switch: FixedScreen gets the account-setup
        // minimum size, and any other style gets the main minimum size plus a restored size.
        LaunchedEffect(appScreenStyle) {
            if (appScreenStyle == AppWindowState.FixedScreen) {
                isResizable.value = false
                rootComponent.setMinimumWindowSize(
                    RendaVanTheme.windowSize.accountSetupWindowMinSize
                )
            } else {
                isResizable.value = true
                rootComponent.setMinimumWindowSize(
                    RendaVanTheme.windowSize.mainWindowMinSize
                )

                // Restore window size from the saved state
                val savedState = windowStateRepository.getCurrentWindowState()
                // The per-monitor saved state wins over preferences; for example, no saved state
                // with preferences of 1200 and 800 gives a 1200×800 dp window.
                val loadedWidth: Float?
                val loadedHeight: Float?
                if (savedState == null) {
                    loadedWidth = preferenceRepository.windowSizeWidth
                    loadedHeight = preferenceRepository.windowSizeHeight
                } else {
                    loadedWidth = savedState.width
                    loadedHeight = savedState.height
                }

                // Both dimensions must be present; if either is null, the theme's initial
                // main-window size is used instead.
                if (loadedWidth != null && loadedHeight != null) {
                    windowState.size = DpSize(loadedWidth.dp, loadedHeight.dp)
                } else {
                    windowState.size = RendaVanTheme.windowSize.mainWindowInitSize
                }
            }
        }

        val exitApplication = rootComponent.exitApplication.collectAsState().value
        val isOpen = rootComponent.isOpen.collectAsState().value

        // Restore the saved window placement
        LaunchedEffect(Unit) {
            // This effect runs once and reads the style from the first composition, so a later
            // switch away from FixedScreen does not reapply the saved placement.
            if (appScreenStyle != AppWindowState.FixedScreen) {
                windowStateRepository.getCurrentWindowState()?.let { savedState ->
                    WindowPlacement.entries.getOrNull(savedState.windowPlacement)?.let {
                        windowState.placement = it
                    }
                }
            }
        }

        // Saving before exitApplication keeps the geometry even when the app quits from the menu
        // instead of by closing the window.
        LaunchedEffect(exitApplication) {
            if (exitApplication) {
                // Close / Quit from the menu bar saves the window's state as a close of the window does.
                saveWindowState(appScreenStyle, windowState)
                appRouter.exitApplication()
            }
        }

        // Each event is handled in turn; after the when, the chat manager is told true only for
        // AppMovedToBackground and false for every other event, including ones the when ignores.
        appStateManager.systemEvent.collectAsEffect { event ->
            when (event) {
                SystemEvent.AppReopened -> _isVisible.emit(true)
                SystemEvent.SystemAwoke -> ServiceLocator.wakeUp()
                SystemEvent.AppRaisedToForeground -> checkNetworkConnection()
                else -> Unit
            }

            chatAppManager.setAppMovedToBackground(event == SystemEvent.AppMovedToBackground)
        }

        // Resizability follows the style directly; onPreviewKeyEvent runs shortcuts through
        // doShortcut and returns false, so key events still reach the content.
        delegate.view(
            isResizable = appScreenStyle != AppWindowState.FixedScreen,
            windowTitle = headerTitle,
            exitApplication = exitApplication,
            windowClose = false,
            isOpen = isOpen,
            isVisible = isVisible,
            alwaysOnTop = false,
            alwaysOpenNewWindow = false,
            windowMinSize = minimumWindowSize,
            windowState = windowState,
            onCloseRequest = {
                scope.launch {
                    // The geometry is saved first, so it is stored whichever close path follows.
                    saveWindowState(appScreenStyle, windowState)
                    // During setup, closing the window quits the whole application.
                    if (rootComponent.isSetupState()) {
                        appRouter.exitApplication()
                    } else {
                        // exit reports whether the router actually closed this window; if it did
                        // not, the window is only hidden and can be shown again through showWindow
                        // or AppReopened.
                        val closed = appRouter.exit(this@MainWindow)
                        if (closed) {
                            rootComponent.setOpen(false)
                        } else {
                            _isVisible.emit(false)
                        }
                    }
                }
            },
            onStart = { window ->
                LaunchedEffect(appScreenStyle) {
                    // Repeats the size logic on the native window once it exists, because AWT size
                    // and location are set here directly; toDimension converts the DpSize for AWT.
                    if (appScreenStyle == AppWindowState.FixedScreen) {
                        isResizable.value = false
                        rootComponent.setMinimumWindowSize(
                            RendaVanTheme.windowSize.accountSetupWindowMinSize
                        )
                    } else {
                        isResizable.value = true
                        rootComponent.setMinimumWindowSize(
                            RendaVanTheme.windowSize.mainWindowMinSize
                        )
                        // Turning resizable on can drop the window's focus (X11 with no window
                        // manager), and Ctrl+Q went nowhere until a click; the focus is asked back.
                        window.requestFocus()

                        // Restore window size from the saved state
                        val savedState = windowStateRepository.getCurrentWindowState()
                        val loadedWidth: Float?
                        val loadedHeight: Float?
                        if (savedState == null) {
                            loadedWidth = preferenceRepository.windowSizeWidth
                            loadedHeight = preferenceRepository.windowSizeHeight
                        } else {
                            loadedWidth = savedState.width
                            loadedHeight = savedState.height
                        }

                        if (loadedWidth != null && loadedHeight != null) {
                            window.size = DpSize(loadedWidth.dp, loadedHeight.dp).toDimension()
                            // Position comes only from saved state; the preference fallback has no
                            // coordinates, so the platform keeps its own location.
                            val x = savedState?.windowPositionX
                            val y = savedState?.windowPositionY
                            // Both coordinates are needed; saveWindowState stores null for a
                            // non-finite one, so a half-known position is never applied.
                            if (x != null && y != null) window.setLocation(x.toInt(), y.toInt())
                        } else {
                            window.size = RendaVanTheme.windowSize.mainWindowInitSize.toDimension()
                        }
                    }
                }
            },
            menuComposable = {
                if (appScreenStyle != AppWindowState.FixedScreen && !currentOs.isInAppAppMenus()) {
                    // The menu bar is added only outside FixedScreen and only when
                    // currentOs.isInAppAppMenus() is false.
                    AppMenuBar(this, rootComponent)
                }
            },
            onPreviewKeyEvent = {
                rootComponent.doShortcut(it)
                false
            },
            composable = {
                LaunchedEffect(Unit) {
                    // In the fixed layout the splash closes right away with 0; otherwise AppScreen
                    // triggers it through the callback below with 500.
                    if (appScreenStyle == AppWindowState.FixedScreen) {
                        closeSplashScreen?.invoke(0)
                    }
                }
                AppScreen(rootComponent, closeSplashScreen = {
                    closeSplashScreen?.invoke(500)
                })
            })
    }

    // Called by the router to bring a hidden window back; the same flag AppReopened sets.
    override suspend fun showWindow() {
        _isVisible.emit(true)
    }

    // Does nothing for FixedScreen, so the setup layout never overwrites the saved main-window
    // geometry.
    private suspend fun saveWindowState(
        appScreenStyle: AppWindowState,
        windowState: WindowState
    ) {
        if (appScreenStyle != AppWindowState.FixedScreen) {
            val currentWindowMonitor = windowStateRepository.currentMonitorsInfo
            // An unspecified position such as the platform default has a NaN value
            // (Dp.Unspecified), which the isFinite checks below turn into null.
            val xPosition = windowState.position.x.value
            val yPosition = windowState.position.y.value
            val monitorsInfo = WindowStateInfo(
                monitorId = currentWindowMonitor.id,
                windowPlacement = windowState.placement.ordinal,
                windowPositionX = if (xPosition.isFinite()) {
                    xPosition
                } else null,
                windowPositionY = if (yPosition.isFinite()) {
                    yPosition
                } else null,
                width = windowState.size.width.value,
                height = windowState.size.height.value
            )
            // The state is stored against the current monitor, so getCurrentWindowState can return
            // geometry saved for that monitor arrangement.
            windowStateRepository.updateWindowState(currentWindowMonitor, monitorsInfo)
        }
    }

    suspend fun showEvent(argument: EventId) {
        rootComponent.showEvent(argument)
    }

    suspend fun showOfficeOracle(queryStr: String) {
        rootComponent.showOfficeOracle(queryStr)
    }

    suspend fun showChat(argument: ChatItemEntity) {
        rootComponent.showChat(argument)
    }

    // Runs when the app is raised to the foreground; it asks the OS again only while a
    // NetworkNotConnectedError is among the current sync errors, and otherwise leaves the
    // reachability state alone.
    fun checkNetworkConnection() {
        val isNetworkConnectionError = appStateManager.notifySyncError.value.any {
            it.type == NotifySyncError.NetworkNotConnectedError
        }

        if (isNetworkConnectionError) {
            // If no RendaVanSystem instance exists, the reachability state is left unchanged.
            RendaVanSystem.instance?.run {
                val isReachable = isNetworkReachable()
                // Passes the fresh OS answer to NetworkManager, which can clear or keep the
                // network error.
                networkManager.setOSNetworkReachabilityState(isReachable)
            }
        }
    }
}
