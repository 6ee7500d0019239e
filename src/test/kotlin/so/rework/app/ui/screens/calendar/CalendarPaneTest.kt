/*
 * Drives the calendar pane and its dialogs through the Compose UI test runner over data synced
 * from the account server files under stubs/accountserver-data, and checks both what the views
 * show and what reaches the repository and the server. Every pane test first calls pane(), which
 * opens ServiceLocator over the test's own directory, signs in, syncs and only then builds the
 * Decompose component, so the views compose over a filled store. Content goes through show(),
 * which wraps it in the app font and theme. The views follow the store asynchronously, so checks
 * on saved or deleted data wait with waitUntil or waitFor, while toolbar and picker checks read
 * the component's StateFlows right after a click.
 */
package so.rework.app.ui.screens.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.calendar.occurrences
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import kotlinx.coroutines.flow.MutableStateFlow
import so.rework.app.ui.model.toolbar.CalendarToolbarId
import so.rework.app.ui.model.toolbar.CalendarToolbarViewData
import so.rework.app.ui.screens.calendar.drawer.CalendarCreator.CalendarCreatorView
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarEditorView
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.DefaultCalendarCreatorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.DefaultCalendarEditorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.calendarColors
import so.rework.app.ui.screens.calendar.drawer.invitation.CalendarInvitationView
import so.rework.app.ui.screens.calendar.toolbar.CalendarToolbarView
import so.rework.app.ui.screens.calendar.toolbar.DefaultCalendarToolbarComponent
import java.time.DayOfWeek
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlin.test.assertFalse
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
    /**
     * JUnit gives each test a fresh directory, so the local store starts empty and no test sees
     * events saved by another.
     */
    @TempDir
    lateinit var dataDir: File

    /** The pane over alice's calendars, and bob's (IMAP) under the name [bobAs] when given. */
    private fun pane(bobAs: String? = null): DefaultCalendarPaneComponent {
        // Local data goes to dataDir and the account server reads the stubs directory; the
        // repositories used below come from this call, so it must run before anything else.
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        // The account and sync calls are suspend functions, so they run blocking here; syncAll
        // finishes before the component is built, so its first emission already holds calendars
        // and events.
        runBlocking {
            val accounts = ServiceLocator.accountRepository
            accounts.addAccount(accounts.signIn("eas", "alice@example.com"))
            // The second account is signed in over IMAP only when bobAs is given, with its display
            // name replaced by bobAs; passing the first account's display name gives two account
            // headers with the same label.
            bobAs?.let { accounts.addAccount(accounts.signIn("imap", "bob@example.org").copy(displayName = it)) }
            ServiceLocator.calendarRepository.syncAll()
        }
        // A resumed lifecycle keeps the Decompose component active, as it would be while on
        // screen.
        val lifecycle = LifecycleRegistry().apply { resume() }
        return DefaultCalendarPaneComponent(DefaultComponentContext(lifecycle), null).also {
            // A fixed focus date keeps the shown month the same on every run, whatever today is,
            // and the tests below rely on that month's events.
            it.onChangeDate(LocalDate.of(2025, 1, 6))
        }
    }

    /**
     * Each view here is composed inside the font provider and RendaVanTheme, as the views read
     * both.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) =
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { content() } } }

    /** Waits until [text] is shown (or gone): the views follow the store through the main thread. */
    private fun ComposeUiTest.waitFor(text: String, present: Boolean = true) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Captures the node and copies its ARGB pixels into an array of width times height ints, so
     * two captures can be compared with contentEquals.
     */
    private fun SemanticsNodeInteraction.pixels() = captureToImage().let { IntArray(it.width * it.height).also(it::readPixels) }

    @Test
    fun paneShowsTheMonthAndTheToolbarMovesThroughIt() = runComposeUiTest {
        val pane = pane()
        show { CalendarPaneView(pane) }
        waitForIdle()
        onNodeWithText("Today").assertExists()
        onNodeWithText("New").assertExists()
        assertTrue(onAllNodesWithText("Team stand-up", substring = true).fetchSemanticsNodes().isNotEmpty())

        // Clicking the current view name opens the view menu, and the second click picks Week from
        // it.
        onNodeWithText("Month").performClick()
        onNodeWithText("Week").performClick()
        waitForIdle()
        assertEquals(CalendarScreenType.WEEK, pane.viewType.value)
        // Day is only an entry of that menu, so its absence shows the menu closed after the
        // choice.
        onNodeWithText("Day").assertDoesNotExist()
        // The action goes to the toolbar component directly; in week view it moves the focus date
        // by seven days, from the 6th to the 13th.
        pane.toolbar.onMenuAction(so.rework.app.ui.model.toolbar.CalendarToolbarId.NextAction)
        assertEquals(LocalDate.of(2025, 1, 13), pane.focusDate.value)
    }

    @Test
    fun newEventIsSavedToTheStoreAndTheServer() = runComposeUiTest {
        val pane = pane()
        show { CalendarPaneView(pane) }
        onNodeWithText("New").performClick()
        waitForIdle()
        // The editor keeps its 640 dp instead of spanning the window.
        assertTrue(onNodeWithText("New event").fetchSemanticsNode().size.width <= with(density) { 640.dp.roundToPx() })
        onNodeWithText("Title").performTextInput("Dentist")
        onNodeWithText("Save").performClick()
        // The store is awaited first and the server copy checked after, so one save must reach
        // both.
        waitUntil(timeoutMillis = 5_000) { ServiceLocator.calendarRepository.events.value.any { it.title == "Dentist" } }
        assertTrue(ServiceLocator.accountServer.calendars.events("alice@example.com").any { it.title == "Dentist" })
    }

    @Test
    fun clickingAnEventShowsDetailsAndDeleteRemovesIt() = runComposeUiTest {
        val pane = pane()
        // Setting the date before composing makes the first frame show that date, where the event
        // is found by its title tag.
        pane.onDateClick(LocalDate.of(2025, 6, 12))
        show { CalendarPaneView(pane) }
        waitForIdle()
        onNodeWithTag("event:Team offsite").performClick()
        waitForIdle()
        // The location text only shows in the details, so it proves the click opened them.
        onNodeWithText("Lake house").assertExists()
        onNodeWithText("Delete").performClick()
        // Deleting from the details removes the event from the repository, which is awaited since
        // the store updates asynchronously.
        waitUntil(timeoutMillis = 5_000) { ServiceLocator.calendarRepository.events.value.none { it.title == "Team offsite" } }
    }

    @Test
    fun drawerCollapsesAccountsAndHidesCalendars() = runComposeUiTest {
        val pane = pane()
        show { CalendarPaneView(pane) }
        waitForIdle()
        onNodeWithText("Team").assertExists()
        // Clicking a calendar row hides that calendar, so its events leave the pane's list while
        // the row itself stays.
        onNodeWithText("Team").performClick()
        waitForIdle()
        assertTrue(pane.events.value.none { it.title == "Team stand-up" })
        // Clicking the account header collapses it, removing its calendar rows from the drawer.
        onNodeWithText("Alice Martin").performClick()
        waitForIdle()
        onNodeWithText("Team").assertDoesNotExist()
    }

    @Test
    fun searchListsMatchingEventsOnly() = runComposeUiTest {
        val pane = pane()
        show { CalendarPaneView(pane) }
        // The query only takes effect on onSearch, which replaces the list with the matching
        // events.
        pane.onSearchQueryChange("offsite")
        pane.onSearch()
        waitUntil { pane.events.value.map { it.title } == listOf("Team offsite") }
        assertEquals(listOf("Team offsite"), pane.events.value.map { it.title })
        // Clearing an active search returns to the month view the pane started in.
        assertTrue(pane.searchState.value.activate)
        pane.onClearSearch()
        assertEquals(CalendarScreenType.MONTH, pane.viewType.value)
    }

    @Test
    fun toolbarMovesPicksAndDeletesTheSelectedEvent() = runComposeUiTest {
        val pane = pane()
        show { CalendarPaneView(pane) }
        // In month view NextAction moves the focus date one month and keeps the day, from the 6th
        // of one month to the 6th of the next; PreviousAction moves it back.
        onNodeWithTag("NextAction").performClick()
        assertEquals(LocalDate.of(2025, 2, 6), pane.focusDate.value)
        onNodeWithTag("PreviousAction").performClick()
        // The month picker, then (in the day view) the date picker: each closes after a choice.
        onNodeWithText("2025, ${Month.JANUARY.getDisplayName(TextStyle.FULL, Locale.getDefault())}").performClick()
        onNodeWithText(Month.MARCH.getDisplayName(TextStyle.SHORT, Locale.getDefault())).performClick()
        // Choosing a month sets the focus date to that month's first day.
        assertEquals(LocalDate.of(2025, 3, 1), pane.focusDate.value)
        // Another month's short name is gone, so the picker closed after the choice.
        onNodeWithText(Month.MAY.getDisplayName(TextStyle.SHORT, Locale.getDefault())).assertDoesNotExist()
        onNodeWithText("Month").performClick()
        onNodeWithText("Day").performClick()
        assertEquals(CalendarScreenType.DAY, pane.viewType.value)
        // The same check for the view menu after picking Day.
        onNodeWithText("Week").assertDoesNotExist()
        // In day view the title is the focus date in long localized format, and clicking it opens
        // the date picker.
        onNodeWithText(LocalDate.of(2025, 3, 1).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))).performClick()
        val header = "${Month.MARCH.getDisplayName(TextStyle.FULL, Locale.getDefault())} 2025"
        // While the picker is open the month header appears twice, and once after it closes; the
        // last node labelled 12 is taken as the picker's day.
        onAllNodesWithText(header).assertCountEquals(2)
        onAllNodesWithText("12").onLast().performClick()
        assertEquals(LocalDate.of(2025, 3, 12), pane.focusDate.value)
        onAllNodesWithText(header).assertCountEquals(1)

        // Delete of a selected recurring event asks which instances.
        onNodeWithTag("event:Team stand-up").performClick()
        // Close dismisses the details while the event stays selected for the toolbar's Delete.
        onNodeWithText("Close").performClick()
        onNodeWithTag("Delete").performClick()
        // Choosing This event deletes only the shown instance: the pane's list loses it while the
        // repository keeps the series.
        onNodeWithText("This event").performClick()
        waitUntil(timeoutMillis = 5_000) { pane.events.value.none { it.title == "Team stand-up" } }
        assertTrue(ServiceLocator.calendarRepository.events.value.any { it.title == "Team stand-up" })
        onNodeWithText("Today").performClick()
        // Today sets the focus date to the current date rather than back to the fixed start date.
        assertEquals(LocalDate.now(), pane.focusDate.value)
    }

    @Test
    fun remindersBadgeCapsAt99AndSyncSpinsWhileSyncing() = runComposeUiTest {
        // Syncing starts true, so the sync icon animates from the first frame.
        val syncing = MutableStateFlow(true)
        val clicked = mutableListOf<CalendarToolbarId>()
        // The toolbar is built alone over hand-made flows, here with 150 reminders, and its click
        // callback records each id in order.
        val toolbar = DefaultCalendarToolbarComponent(
            MutableStateFlow(CalendarToolbarViewData.create(false)), MutableStateFlow(CalendarScreenType.MONTH), syncing,
            MutableStateFlow(150), MutableStateFlow(DayOfWeek.SUNDAY),
        ) { clicked += it }
        // With the clock frozen, frames advance only when the test says so, so each pixel capture
        // lands at a known time.
        mainClock.autoAdvance = false
        show { CalendarToolbarView(Modifier.width(1400.dp), toolbar, null, LocalDate.of(2025, 1, 6), {}, {}, {}) }
        mainClock.advanceTimeByFrame()
        // White text on the red badge, not red on red.
        val badge = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the badge text's layout, whose style
        // holds the colour actually drawn; 150 reminders show as 99+.
        onNodeWithText("99+").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(badge)
        assertEquals(Color.White, badge.single().layoutInput.style.color)
        val sync = onNodeWithTag("SyncAction")
        val before = sync.pixels()
        mainClock.advanceTimeBy(125)
        // While syncing, the icon's pixels change within 125 ms; below, once syncing stops, two
        // captures 125 ms apart must match.
        assertFalse(before.contentEquals(sync.pixels()))
        syncing.value = false
        mainClock.advanceTimeByFrame()
        val still = sync.pixels()
        mainClock.advanceTimeBy(125)
        assertTrue(still.contentEquals(sync.pixels()))
        onNodeWithTag("RemindersAction").performClick()
        sync.performClick()
        // Each click reaches the callback once, in click order.
        assertEquals(listOf(CalendarToolbarId.RemindersAction, CalendarToolbarId.SyncAction), clicked)
    }

    @Test
    fun miniMonthMovesTheViewAndAccountsCollapseByAddress() = runComposeUiTest {
        // The IMAP account takes the first account's display name, so both account headers carry
        // the same label.
        val pane = pane(bobAs = "Alice Martin")
        show { CalendarPaneView(pane) }
        waitForIdle()
        // The first node labelled 15 is taken as the mini month's day, and the focus moves to that
        // day of the shown month.
        onAllNodesWithText("15").onFirst().performClick()
        assertEquals(LocalDate.of(2025, 1, 15), pane.focusDate.value)
        // Collapsing the first header hides only its own account's calendars: Team goes while the
        // other account's Personal stays, so collapsing does not follow the shared label.
        onAllNodesWithText("Alice Martin").onFirst().performClick()
        onNodeWithText("Team").assertDoesNotExist()
        onNodeWithText("Personal").assertExists()
        // The invitations badge opens alice's invitations.
        onAllNodesWithContentDescription("").onFirst().performClick()
        // The drawer's dialog slot then holds an invitation component.
        assertTrue(pane.drawer.dialog.value.child?.instance is CalendarInvitationComponent)
    }

    @Test
    fun creatorAndInvitationDialogsCreateAndAccept() = runComposeUiTest {
        // pane() is only called for its store setup; the two dialogs are built here directly on
        // the repository.
        pane()
        val repo = ServiceLocator.calendarRepository
        val alice = ServiceLocator.accountRepository.accounts.value.single()
        // Both dialogs' dismiss callbacks add to closed, so the waits below expect 1 after
        // creating and 2 after accepting.
        var closed = 0
        val context = DefaultComponentContext(LifecycleRegistry().apply { resume() })
        val creator = DefaultCalendarCreatorComponent(context, repo, alice.id, onDismiss = { closed++ })
        val invitations = CalendarInvitationComponent(context, repo, alice.id) { closed++ }
        show { Column { Box(Modifier.height(200.dp)) { CalendarCreatorView(creator) }; CalendarInvitationView(invitations) } }
        // Create stays disabled until a name is typed.
        onNodeWithText("Create").assertIsNotEnabled()
        onNode(hasSetTextAction()).performTextInput("Trips")
        onNodeWithTag("calendarColor").performClick()
        // The third clickable in the colour popup is picked, and the wait below expects
        // calendarColors[2], so the popup must list its clickables in palette order.
        onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))[2].performClick()
        onNodeWithText("Create").performClick()
        // The wait needs both the calendar with that colour in the store and the creator's own
        // dismissal.
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.any { it.name == "Trips" && it.color == calendarColors[2] } && closed == 1 }

        // The invitation row joins the sender's name and address with a middle dot.
        onNodeWithText("Dana Park · dana@example.net").assertExists()
        onNodeWithText("Accept").performClick()
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.any { it.name == "Holidays" } && closed == 2 }
        // Accepting the only invitation leaves the empty-list text.
        waitFor("No invitations")
    }

    @Test
    fun editorRenamesSharesThroughThePickerAndRemoves() = runComposeUiTest {
        pane()
        val repo = ServiceLocator.calendarRepository
        // The account's own default calendar, as synced.
        val calendar = repo.calendars.value.first { it.name == "Calendar" }
        var closed = 0
        val editor = DefaultCalendarEditorComponent(DefaultComponentContext(LifecycleRegistry().apply { resume() }), repo, calendar.id, onDismiss = { closed++ })
        // The entity held above does not change, so each call re-reads the calendar from the
        // store.
        fun shares() = repo.calendars.value.first { it.id == calendar.id }.shareUsers
        show { CalendarEditorView(editor) }
        // Discard only shows once there are unsaved changes.
        onNodeWithText("Discard").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextReplacement("Main")
        onNodeWithTag("calendarColor").performClick()
        // Index 3 pairs with calendarColors[3] below, as in the creator test.
        onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))[3].performClick()
        onNodeWithText("Discard").assertExists()
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.any { it.name == "Main" && it.color == calendarColors[3] } && closed == 1 }

        // Invite from the contact picker: the invitee is listed, not responding yet, and saved.
        onNodeWithContentDescription("Share").performClick()
        // The contact picker fills its list asynchronously, so it gets a longer wait.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Emma Rossi").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Emma Rossi").performClick()
        // The OK label carries the number of selected contacts.
        onNodeWithText("OK (1)").performClick()
        waitFor("emma.rossi@contoso.example")
        assertTrue(shares().any { it.emailAddress == "emma.rossi@contoso.example" })
        // Searching the unmerged tree counts each status icon on its own; the two pending and one
        // accepted include the shares the calendar already had as well as the new invitee.
        onAllNodesWithContentDescription("Not responded", useUnmergedTree = true).assertCountEquals(2)
        onAllNodesWithContentDescription("Accepted", useUnmergedTree = true).assertCountEquals(1)
        // The share also reached the server's copy of the calendar under its new name.
        assertTrue(ServiceLocator.accountServer.calendars.calendars("alice@example.com").first { it.name == "Main" }.shares.any { it.email == "emma.rossi@contoso.example" })

        // A share row's tag holds the address; its menu sets the access level or stops sharing.
        onNodeWithTag("share:dana@example.net").performClick()
        onNodeWithText("View and respond").performClick()
        waitUntil(timeoutMillis = 5_000) { shares().first { it.emailAddress == "dana@example.net" }.accessLevel == InviteAccessLevel.VIEW_AND_RESPOND }
        onNodeWithTag("share:bob@example.org").performClick()
        onNodeWithText("Stop sharing").performClick()
        waitFor("bob@example.org", present = false)
        assertTrue(shares().none { it.emailAddress == "bob@example.org" })

        // Remove asks for confirmation, and after OK the calendar is gone and the editor has
        // dismissed a second time.
        onNodeWithText("Remove").performClick()
        onNodeWithText("OK").performClick()
        waitUntil(timeoutMillis = 5_000) { repo.calendars.value.none { it.id == calendar.id } && closed == 2 }
    }

    @Test
    fun eventEditorChoosesInstancesColourAndCustomRecurrence() = runComposeUiTest {
        // The IMAP account is signed in for the CalDAV event used in the second half.
        val pane = pane(bobAs = "Bob Chen")
        val repo = ServiceLocator.calendarRepository
        val server = ServiceLocator.accountServer.calendars
        show { CalendarPaneView(pane) }
        // A recurring event asks which instances to edit; the series gets every 2 weeks, 3 times.
        onAllNodesWithTag("event:Gym").onFirst().performMouseInput { doubleClick() }
        onNodeWithText("All events").performClick()
        onNodeWithText("This and following events").assertDoesNotExist()
        // The interval field showing 1 becomes 2, so the series repeats every two weeks.
        onNode(hasSetTextAction() and hasText("1")).performTextReplacement("2")
        onNodeWithText("No end date").performScrollTo().performClick()
        // After switches the end to a count, which adds a text field after all the others.
        onNodeWithText("After").performClick()
        // The count is emptied, then typed.
        onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput("3") }
        onNodeWithText("Save").performClick()
        // The editor slot empties once the save has finished.
        waitUntil(timeoutMillis = 5_000) { pane.eventEditor.value.child == null }
        val gym = repo.events.value.first { it.title == "Gym" }
        // Three instances 14 days apart, days 4, 18 and 32 of the year, and none after the count
        // runs out.
        assertEquals(listOf(4, 18, 32), gym.occurrences(LocalDate.of(2025, 1, 1), LocalDate.of(2025, 12, 31)).map { it.start.dayOfYear })
        // The server holds the same rule string, so the custom recurrence reached it unchanged.
        assertEquals(gym.rrule, server.events("alice@example.com").first { it.title == "Gym" }.rrule)

        // A CalDAV (IMAP) event takes a colour from the CalDAV palette.
        pane.onChangeDate(LocalDate.of(2025, 3, 3))
        // The pane was moved so the IMAP account's event is on screen.
        onNodeWithTag("event:Dentist").performMouseInput { doubleClick() }
        onNodeWithTag("eventColor").performClick()
        onNodeWithText("Basil").performClick()
        // Picking a swatch closes the palette.
        onNodeWithText("Basil").assertDoesNotExist()
        onNodeWithText("Save").performClick()
        // The chosen swatch must be stored as this colour value, both in the repository and on the
        // IMAP account's server.
        waitUntil(timeoutMillis = 5_000) { repo.events.value.first { it.title == "Dentist" }.color == 0xFF228B22.toInt() }
        assertEquals(0xFF228B22.toInt(), server.events("bob@example.org").first { it.title == "Dentist" }.color)
    }
}
