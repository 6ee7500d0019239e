package so.rework.app.ui.screens.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarCreatorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarEditorComponent
import so.rework.app.ui.screens.calendar.drawer.invitation.CalendarInvitationComponent
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import androidx.compose.runtime.CompositionLocalProvider
import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The calendar pane composed over the stand-in's example data, driven as a user would. */
@OptIn(ExperimentalTestApi::class)
class CalendarPaneTest {
    @TempDir
    lateinit var dataDir: File

    private fun pane(): DefaultCalendarPaneComponent {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        runBlocking {
            val accounts = ServiceLocator.accountRepository
            accounts.addAccount(accounts.signIn("eas", "alice@example.com"))
            ServiceLocator.calendarRepository.syncAll()
        }
        val lifecycle = LifecycleRegistry().apply { resume() }
        return DefaultCalendarPaneComponent(DefaultComponentContext(lifecycle), null).also {
            it.onChangeDate(LocalDate.of(2025, 1, 6))
        }
    }

    @Test
    fun paneShowsTheMonthAndTheToolbarMovesThroughIt() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CalendarPaneView(pane) } } }
        waitForIdle()
        onNodeWithText("Today").assertExists()
        onNodeWithText("New").assertExists()
        assertTrue(onAllNodesWithText("Team stand-up", substring = true).fetchSemanticsNodes().isNotEmpty())

        onNodeWithText("Month").performClick()
        onNodeWithText("Week").performClick()
        waitForIdle()
        assertEquals(CalendarScreenType.WEEK, pane.viewType.value)
        onNodeWithText("Day").assertDoesNotExist()
        pane.toolbar.onMenuAction(so.rework.app.ui.model.toolbar.CalendarToolbarId.NextAction)
        assertEquals(LocalDate.of(2025, 1, 13), pane.focusDate.value)
    }

    @Test
    fun newEventIsSavedToTheStoreAndTheServer() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CalendarPaneView(pane) } } }
        onNodeWithText("New").performClick()
        waitForIdle()
        onNodeWithText("Title").performTextInput("Dentist")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { ServiceLocator.calendarRepository.events.value.any { it.title == "Dentist" } }
        assertTrue(ServiceLocator.accountServer.calendars.events("alice@example.com").any { it.title == "Dentist" })
    }

    @Test
    fun clickingAnEventShowsDetailsAndDeleteRemovesIt() = runComposeUiTest {
        val pane = pane()
        pane.onDateClick(LocalDate.of(2025, 6, 12))
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CalendarPaneView(pane) } } }
        waitForIdle()
        onNodeWithTag("event:Team offsite").performClick()
        waitForIdle()
        onNodeWithText("Lake house").assertExists()
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 5_000) { ServiceLocator.calendarRepository.events.value.none { it.title == "Team offsite" } }
    }

    @Test
    fun drawerCollapsesAccountsAndHidesCalendars() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CalendarPaneView(pane) } } }
        waitForIdle()
        onNodeWithText("Team").assertExists()
        onNodeWithText("Team").performClick()
        waitForIdle()
        assertTrue(pane.events.value.none { it.title == "Team stand-up" })
        onNodeWithText("Alice Martin").performClick()
        waitForIdle()
        onNodeWithText("Team").assertDoesNotExist()
    }

    @Test
    fun searchListsMatchingEventsOnly() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CalendarPaneView(pane) } } }
        pane.onSearchQueryChange("offsite")
        pane.onSearch()
        waitUntil { pane.events.value.map { it.title } == listOf("Team offsite") }
        assertEquals(listOf("Team offsite"), pane.events.value.map { it.title })
        assertTrue(pane.searchState.value.activate)
        pane.onClearSearch()
        assertEquals(CalendarScreenType.MONTH, pane.viewType.value)
    }

    @Test
    fun drawerDialogsCreateEditAndAnswerInvitations() = runComposeUiTest {
        val pane = pane()
        val alice = ServiceLocator.accountRepository.accounts.value.single()
        val repo = ServiceLocator.calendarRepository
        pane.drawer.showCalendarCreateDialog(alice.id)
        val creator = pane.drawer.dialog.value.child!!.instance as CalendarCreatorComponent
        creator.onCalendarNameChanged("Trips")
        creator.onCreateCalendarFolder()
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.any { it.name == "Trips" } && pane.drawer.dialog.value.child == null }

        pane.drawer.showCalendarEditDialog(so.rework.app.ui.model.calendar.CalendarFolderWithLabel(
            repo.calendars.value.first { it.name == "Calendar" }.let { c -> c.id }, "Calendar", 0, true, true, 8,
            repo.calendars.value.first { it.name == "Calendar" }))
        val editor = pane.drawer.dialog.value.child!!.instance as CalendarEditorComponent
        val dana = editor.shareUsers.value!!.first { it.emailAddress == "dana@example.net" }
        editor.onStopSharing(dana)
        editor.onNameChange("Main")
        waitUntil { editor.isChanged().value }
        editor.onSave()
        waitUntil(timeoutMillis = 5_000) {
            repo.calendars.value.any { it.name == "Main" && it.shareUsers.none { u -> u.emailAddress == "dana@example.net" } } &&
                pane.drawer.dialog.value.child == null
        }

        pane.drawer.showInvitationsDialog(alice.id)
        val invitations = pane.drawer.dialog.value.child!!.instance as CalendarInvitationComponent
        invitations.onRespond(invitations.invitations.value.single(), accept = true)
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.any { it.name == "Holidays" } }
        waitUntil(timeoutMillis = 5_000) { pane.drawer.shareNotificationCountInfo.value["alice@example.com"] == 0 }
    }
}
