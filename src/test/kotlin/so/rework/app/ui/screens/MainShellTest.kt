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

@OptIn(ExperimentalTestApi::class)
class MainShellTest {
    @Test
    fun signedInRootSwitchesThroughEveryPaneFromTheRail() = runComposeUiTest {
        ServiceLocator.open(createTempDirectory("rendavan-shell").toFile(), File("stubs/accountserver-data"))
        runBlocking { ServiceLocator.accountRepository.run { addAccount(signIn("eas", "alice@example.com")) } }
        val root = DefaultAppComponent(
            DefaultComponentContext(LifecycleRegistry().apply { resume() }), AppWindowState.MainScreen, WebViewEngine(),
            AppRouter(), AppWindowClass.Main, DefaultAppComponent.Config.Main,
        )
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { AppScreen(root) {} } }
        }
        val main = (root.stack.value.active.instance as DefaultAppComponent.Child.Main).component
        val rail = listOf(
            "Contacts" to AppPane.ContactsPane, "Calendar" to AppPane.CalendarPane, "AI dashboard" to AppPane.DashboardPane,
            "Chat" to AppPane.ChatPane, "Office Oracle" to AppPane.OfficeOraclePane, "Email" to AppPane.MailPane,
        )
        // The account server's notice comes first and holds the window until it is closed.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Welcome", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("OK") and hasClickAction()).performClick()
        for ((label, pane) in rail) {
            onNode(hasText(label) and hasClickAction()).performClick()
            waitForIdle()
            assertEquals(pane, (main.panelSlot.value.active.configuration as AppPaneView).appPane)
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Inbox").fetchSemanticsNodes().isNotEmpty() }
        // A closed notice stays closed at the next start.
        val again = NoticeComponent(CoroutineScope(Dispatchers.Default), main.account)
        Thread.sleep(1_000)
        assertNull(again.notice.value)
    }
}
