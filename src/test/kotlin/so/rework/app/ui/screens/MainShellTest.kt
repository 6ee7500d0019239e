/*
 * Exercises the whole desktop shell against stub account server data. Each test opens
 * ServiceLocator on a fresh temporary directory and signs in one account before building any UI.
 * The first test drives the root DefaultAppComponent in a Compose test: it closes the start
 * notice, waits for the rail badges and clicks each rail entry. The second runs a real application
 * window through AppRouter and checks that closing it from the menu bar stores its size in the
 * window state repository.
 */
package so.rework.app.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.AppWindowClass
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.screens.notices.NoticeComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.assertNull
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import java.awt.Frame
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import so.rework.app.ui.windows.MainWindow

@OptIn(ExperimentalTestApi::class)
class MainShellTest {
    @Test
    fun signedInRootSwitchesThroughEveryPaneFromTheRail() = runComposeUiTest {
        // A new temporary directory per test keeps out stored state from earlier runs; the second
        // argument points at the stub server data.
        ServiceLocator.open(createTempDirectory("rendavan-shell").toFile(), File("stubs/accountserver-data"))
        runBlocking { ServiceLocator.accountRepository.run { addAccount(signIn("eas", "alice@example.com")) } }
        // The lifecycle is resumed before the component is built, with Config.Main as the first
        // screen.
        val root = DefaultAppComponent(
            DefaultComponentContext(LifecycleRegistry().apply { resume() }), AppWindowState.MainScreen, WebViewEngine(),
            AppRouter(), AppWindowClass.Main, DefaultAppComponent.Config.Main,
        )
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { AppScreen(root) {} } }
        }
        // The root's active child must be Main here; the cast throws otherwise.
        val main = (root.stack.value.active.instance as DefaultAppComponent.Child.Main).component
        val rail = listOf(
            "Contacts" to AppPane.ContactsPane, "Calendar" to AppPane.CalendarPane, "AI dashboard" to AppPane.DashboardPane,
            "Chat" to AppPane.ChatPane, "Office Oracle" to AppPane.OfficeOraclePane, "Email" to AppPane.MailPane,
        )
        // The account server's notice comes first and holds the window until it is closed.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Welcome", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("OK") and hasClickAction()).performClick()
        // The rail counts the inbox's unread mail and the rooms' unread messages before the chat pane is opened.
        waitUntil(timeoutMillis = 5_000) { main.dockItems.value.map { it.badgeCount } == listOf(2, 0, 0, 0, 1, 0) }
        // Email comes last, so the loop ends on the mail pane, which the Inbox wait below relies
        // on.
        for ((label, pane) in rail) {
            onNode(hasText(label) and hasClickAction()).performClick()
            waitForIdle()
            // After each click, the active panel configuration must carry that rail entry's pane.
            assertEquals(pane, (main.panelSlot.value.active.configuration as AppPaneView).appPane)
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Inbox").fetchSemanticsNodes().isNotEmpty() }
        // A closed notice stays closed at the next start.
        val again = NoticeComponent(CoroutineScope(Dispatchers.Default), main.account)
        // Gives the new component's work on Dispatchers.Default time to finish before its notice
        // is read.
        Thread.sleep(1_000)
        assertNull(again.notice.value)
    }

    @Test
    fun closeFromTheMenuBarSavesTheWindowSize() {
        ServiceLocator.open(createTempDirectory("rendavan-quit").toFile(), File("stubs/accountserver-data"))
        runBlocking { ServiceLocator.accountRepository.run { addAccount(signIn("eas", "alice@example.com")) } }
        val router = AppRouter()
        // The window is registered with the router before application starts, so router.view has
        // it to show.
        router.open(MainWindow(WebViewEngine(), DpSize(900.dp, 700.dp), WindowPosition.PlatformDefault, WindowPlacement.Floating,
            AppWindowState.MainScreen, DefaultAppComponent.Config.Main, null, router))
        // The application runs on its own thread. exitProcessOnExit false lets the test JVM live
        // on after the window closes.
        val app = thread { application(exitProcessOnExit = false) { router.view(this) } }
        var frame: JFrame? = null
        // Polls up to 100 times, 200 ms apart, for the first showing JFrame.
        repeat(100) { if (frame == null) Thread.sleep(200).also { frame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isShowing } } }
        // Swing frames are resized on the event thread. The new size differs from the 900 by 700
        // dp start, so the saved width can be told apart from it.
        SwingUtilities.invokeAndWait { frame!!.setSize(1111, 777) }
        // Lets the new size reach the window state before the window is closed.
        Thread.sleep(500)
        // The menu's Close item, the one Ctrl+Q triggers.
        SwingUtilities.invokeAndWait { frame!!.jMenuBar.getMenu(0).run { getItem(itemCount - 1) }.doClick() }
        // Waits up to 20 s for the application to end after the close.
        app.join(20_000)
        // The width is read back through the repository after the close, as a Float.
        assertEquals(1111f, runBlocking { ServiceLocator.windowStateRepository.getCurrentWindowState() }?.width)
    }
}
