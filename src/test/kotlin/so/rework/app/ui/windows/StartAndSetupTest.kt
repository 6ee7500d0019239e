/*
 * Tests the account setup flow and the main window's start and close against a fresh data store.
 * Before each test, ServiceLocator opens a new temp data directory and a server directory whose
 * accounts.json holds one account. The sign-in tests render AppScreen on an AccountSetup root and
 * check the dialog, the stored account and the root's setup state. The window tests run the real
 * application on its own thread and find the AWT frame by its title. They act on that frame, then
 * close it and wait for the application to end.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.model.AppWindowClass
import java.awt.Frame
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.screens.AppScreen
import so.rework.app.ui.screens.DefaultAppComponent
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily

@OptIn(ExperimentalTestApi::class)
class StartAndSetupTest {
    /**
     * Kept so the size test can reopen the same store after the first window closes.
     */
    private lateinit var dataDir: File

    @BeforeTest
    fun openStore() {
        dataDir = createTempDirectory("rendavan-data").toFile()
        val serverDir = createTempDirectory("rendavan-server").toFile()
        File(serverDir, "accounts.json").writeText("""[{"email": "ann@example.com", "name": "Ann Lee", "protocol": "eas"}]""")
        ServiceLocator.open(dataDir, serverDir)
    }

    private fun setupRoot(): DefaultAppComponent {
        val lifecycle = LifecycleRegistry().apply { resume() }
        // The root opens on the account setup config in the fixed-screen state.
        return DefaultAppComponent(
            DefaultComponentContext(lifecycle), AppWindowState.FixedScreen, WebViewEngine(), AppRouter(),
            AppWindowClass.Main, DefaultAppComponent.Config.AccountSetup,
        )
    }

    private fun signIn(address: String) = runComposeUiTest {
        val root = setupRoot()
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                RendaVanTheme { AppScreen(root) {} }
            }
        }
        onNodeWithText("Add your account").assertExists()
        onNodeWithText("Email").performTextInput(address)
        onNodeWithText("Microsoft 365").performClick()
        // The known address leads to the account's name, and any other address leads to the error
        // dialog.
        val shown = if (address == "ann@example.com") "Ann Lee" else "Sign-in failed"
        // useUnmergedTree lets the text be found even when it is merged into a parent node.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(shown, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        if (address == "ann@example.com") {
            onNodeWithText("Ann Lee", useUnmergedTree = true).assertExists()
            onNodeWithText("Device ID", useUnmergedTree = true).assertExists()
            onNodeWithText("Next").performClick()
            // Pressing Next must switch the root to the main screen. The account is then stored
            // and the setup state is over.
            waitUntil(timeoutMillis = 5_000) { root.screenStyle.value == AppWindowState.MainScreen }
            assertTrue(ServiceLocator.accountRepository.hasAccount())
            assertFalse(root.isSetupState())
        } else {
            onNodeWithText("Sign-in failed", useUnmergedTree = true).assertExists()
            // OK dismisses the dialog, no account is stored, and the root stays in setup.
            onNodeWithText("OK", useUnmergedTree = true).performClick()
            onNodeWithText("Sign-in failed", useUnmergedTree = true).assertDoesNotExist()
            assertFalse(ServiceLocator.accountRepository.hasAccount())
            assertTrue(root.isSetupState())
        }
    }

    @Test
    fun signInWithAnAddressTheServerHoldsAddsTheAccount() = signIn("ann@example.com")

    @Test
    fun signInRefusedShowsTheErrorDialog() = signIn("nobody@example.com")

    /** Runs the program's main window until it closes; returns after the application ends. */
    private fun runMainWindow(style: AppWindowState, whenShown: (Frame) -> Unit) {
        val router = AppRouter()
        val window = MainWindow(
            WebViewEngine(), DpSize(900.dp, 700.dp), WindowPosition.PlatformDefault, WindowPlacement.Floating, style,
            if (style == AppWindowState.FixedScreen) DefaultAppComponent.Config.AccountSetup else DefaultAppComponent.Config.Main,
            null, router,
        )
        router.open(window)
        // exitProcessOnExit = false lets the application end without stopping the test JVM, and
        // the thread ends once the last window closes.
        val app = thread { application(exitProcessOnExit = false) { router.view(this) } }
        val deadline = System.currentTimeMillis() + 20_000
        var frame: Frame? = null
        // Polls every 200 ms for up to 20 seconds for a showing frame titled RendaVan. frame!!
        // throws if none appears.
        while (frame == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            frame = Frame.getFrames().firstOrNull { it.isShowing && it.title == "RendaVan" }
        }
        whenShown(frame!!)
        // WINDOW_CLOSING is sent on the Swing event thread, the same way a user's close would be.
        SwingUtilities.invokeLater { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) }
        app.join(20_000)
        assertFalse(app.isAlive, "closing the window ends the program")
    }

    /**
     * Closing the setup window must end the application within the join timeout.
     */
    @Test
    fun closingTheSetupWindowExits() = runMainWindow(AppWindowState.FixedScreen) {}

    @Test
    fun windowSizeIsSavedOnCloseAndRestoredAtTheNextStart() {
        // setSize runs on the Swing event thread, and the pause gives the new size time to be
        // noticed before the window closes.
        runMainWindow(AppWindowState.MainScreen) { frame ->
            SwingUtilities.invokeAndWait { frame.setSize(1111, 777) }
            Thread.sleep(500)
        }
        // Reopening the store from the same data directory, with no server directory, reads what
        // the closed window saved.
        ServiceLocator.open(dataDir, null)
        val saved = runBlocking { ServiceLocator.windowStateRepository.getCurrentWindowState() }!!
        assertEquals(1111f, saved.width)
        var restoredWidth = 0
        runMainWindow(AppWindowState.MainScreen) { frame ->
            Thread.sleep(500)
            // The second window must start at the saved width.
            restoredWidth = frame.width
        }
        assertEquals(1111, restoredWidth)
    }
}
