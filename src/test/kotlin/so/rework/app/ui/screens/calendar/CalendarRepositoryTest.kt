/*
 * Exercises the calendar repository against the account server data under
 * stubs/accountserver-data: sync, calendar creation and sharing across two accounts, series edits
 * by scope, permission errors and a local setting that survives a reopen. Before each test both
 * accounts sign in to a fresh directory and all is synced, so every test starts from the same
 * store. Writes are suspend calls run under runBlocking, and each check reads the repository's
 * StateFlows as soon as the call returns, so the test expects each write to update the store
 * before returning.
 */
package so.rework.app.ui.screens.calendar

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.calendar.occurrences
import com.ninefolders.hd3.domain.repository.EventChangeScope
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import com.rework.foundation.service.calcarddav.job.InviteStatus
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The calendar data as the program syncs it from the account server stand-in and writes it back. */
class CalendarRepositoryTest {
    /**
     * A fresh directory per test keeps each one's local store apart.
     */
    @TempDir
    lateinit var dataDir: File
    lateinit var alice: AccountEntity
    lateinit var bob: AccountEntity
    /**
     * The getter asks ServiceLocator on each access, so it follows a later reopen.
     */
    private val repo get() = ServiceLocator.calendarRepository

    @BeforeEach
    fun open() = runBlocking {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val accounts = ServiceLocator.accountRepository
        alice = accounts.addAccount(accounts.signIn("eas", "alice@example.com"))
        bob = accounts.addAccount(accounts.signIn("imap", "bob@example.org"))
        repo.syncAll()
    }

    /**
     * first throws when no calendar matches, which fails the test.
     */
    private fun calendar(account: AccountEntity, name: String): CalendarEntity =
        repo.calendars.value.first { it.accountId == account.id && it.name == name }

    @Test
    fun syncPullsCalendarsEventsAndInvitations() {
        // The first account's own two calendars come first, then the one shared from the second
        // account.
        assertEquals(listOf("Calendar", "Team", "Bob's work"), repo.calendars.value.filter { it.accountId == alice.id }.map { it.name })
        val shared = calendar(alice, "Bob's work")
        assertEquals(CalendarEntity.TYPE_SHARED_CALENDAR, shared.type)
        // A calendar shared from another account arrives read-only.
        assertFalse(shared.isEditable)
        assertEquals(listOf("Holidays"), repo.invitations.value.filter { it.accountId == alice.id }.map { it.calendarName })
        assertTrue(repo.events.value.any { it.title == "Team stand-up" && it.accountId == alice.id })
    }

    @Test
    fun createShareAndAcceptReachTheOtherAccount() = runBlocking {
        // A blank name is refused with a MessagingException.
        assertFailsWith<MessagingException> { repo.createCalendar(alice.id, " ", 0) }
        val created = repo.createCalendar(alice.id, "Trips", 0xFF228B22.toInt())
        repo.shareCalendar(created.id, "bob@example.org", "Bob Chen", InviteAccessLevel.VIEW)
        // The share stays pending until the invitee answers.
        assertEquals(InviteStatus.NOT_RESPONDING, calendar(alice, "Trips").shareUsers.single().status)

        // Only the invitee's account is synced to receive the invitation.
        repo.sync(bob.id)
        val invitation = repo.invitations.value.single { it.accountId == bob.id }
        repo.respondInvitation(invitation.id, accept = true)
        assertEquals(CalendarEntity.TYPE_SHARED_CALENDAR, calendar(bob, "Trips").type)
        // No sync of the sharing account comes before this check, yet its share already shows as
        // accepted.
        assertEquals(InviteStatus.ACCEPTED, calendar(alice, "Trips").shareUsers.single().status)

        repo.stopSharing(created.id, "bob@example.org")
        assertTrue(calendar(alice, "Trips").shareUsers.isEmpty())
    }

    @Test
    fun changingOneInstanceAndDeletingFollowingSplitTheSeries() = runBlocking {
        val standUp = repo.events.value.first { it.title == "Team stand-up" && it.accountId == alice.id }
        val day = LocalDate.of(2025, 2, 5)
        // Occurrence scope with that day replaces only that day's instance, so the day lists the
        // changed copy and not the series.
        repo.saveEvent(standUp.copy(title = "Long stand-up", start = day.atTime(9, 0), end = day.atTime(10, 0)), day, EventChangeScope.Occurrence)
        val onDay = repo.events.value.filter { it.accountId == alice.id }.flatMap { it.occurrences(day, day) }.map { it.event.title }
        assertTrue("Long stand-up" in onDay && "Team stand-up" !in onDay)

        // The series is read again, since the save changed the store.
        val master = repo.events.value.first { it.title == "Team stand-up" && it.accountId == alice.id }
        // Following scope from this day ends the series before it.
        repo.deleteEvent(master, LocalDate.of(2025, 3, 3), EventChangeScope.Following)
        val after = repo.events.value.first { it.id == master.id }
        assertTrue(after.occurrences(LocalDate.of(2025, 3, 3), LocalDate.of(2025, 12, 31)).isEmpty())
        // Instances before the cut remain, up to the 28th of February.
        assertEquals(LocalDate.of(2025, 2, 28), after.occurrences(LocalDate.of(2025, 2, 1), LocalDate.of(2025, 2, 28)).last().start.toLocalDate())
    }

    @Test
    fun viewOnlyCalendarRefusesChangesAndHiddenCalendarsStayHidden() = runBlocking {
        val release = repo.events.value.first { it.title == "Release window" && it.accountId == alice.id }
        // The event sits in a view-only calendar, so saving it throws with UNAUTHORIZED.
        val e = assertFailsWith<MessagingException> { repo.saveEvent(release.copy(title = "Moved")) }
        assertEquals(MessagingException.UNAUTHORIZED, e.exceptionType)

        repo.setCalendarVisible(calendar(alice, "Team").id, false)
        // Reopening over the same dataDir and syncing again must keep the calendar hidden, so the
        // flag is stored locally and a sync does not reset it.
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        ServiceLocator.calendarRepository.syncAll()
        assertFalse(ServiceLocator.calendarRepository.calendars.value.first { it.accountId == alice.id && it.name == "Team" }.isVisible)
    }
}
