/*
 * Checks sync results and sign-in on top of the synced mailbox that DomainTestBase sets up. It
 * also checks how sync errors are posted to appStateManager.notifySyncError and cleared from it.
 * Reopening ServiceLocator over the same data folder, but with different server data, lets one
 * test make the server refuse the stored account and then accept it again.
 */
package com.ninefolders.hd3.data

import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import so.rework.app.data.ServiceLocator
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SyncAndAccountTest : DomainTestBase() {
    @Test
    fun `sync fills the store with the server's folders, threads and categories`() = runBlocking {
        val folders = ServiceLocator.folderRepository.getFolders(alice.id)
        // The folder types the sync creates are compared as a set, so their order does not matter.
        assertEquals(setOf(1, 3, 4, 5, 6, 7, 13), folders.map { it.type }.toSet())
        val inbox = ServiceLocator.conversationRepository.getMessages(alice.toUiMapper(), folder(Folder.TYPE_INBOX), MessageOption())
        // The report and its reply share one thread; the lunch note stands alone, newest first.
        assertEquals(listOf("Team lunch on Thursday", "Re: Quarterly report draft"), inbox.map { it.subject })
        // The second item is the report's thread, which holds both the report and its reply.
        assertEquals(2, inbox[1].messages.size)
        // Both categories are expected in exactly this order.
        assertEquals(listOf("Project", "Urgent"), ServiceLocator.categoryRepository.getCategoriesByAccountId(alice.id).map { it.name })
        // A clean sync leaves the sync-error list empty.
        assertTrue(ServiceLocator.appStateManager.notifySyncError.value.isEmpty())
    }

    @Test
    fun `a sync the server refuses is reported as a sync error, and cleared by the next good one`() = runBlocking {
        // The store keeps alice, but a server that does not hold her refuses her sync.
        ServiceLocator.open(dataDir, File(dataDir, "no-server-data"))
        // The reopened store still holds the account, so its id is read from there rather than
        // from the setup's alice.
        val id = ServiceLocator.accountRepository.accounts.value.single().id
        // The server without this account makes syncNow return false and post a single
        // AuthenticationError.
        assertFalse(ServiceLocator.syncManager.syncNow(id))
        assertEquals(listOf(NotifySyncError.AuthenticationError), ServiceLocator.appStateManager.notifySyncError.value.map { it.type })

        // With the OS network marked unreachable, sync fails with NetworkNotConnectedError. any is
        // used because the earlier error may still be in the list.
        ServiceLocator.networkManager.setOSNetworkReachabilityState(false)
        assertFalse(ServiceLocator.syncManager.syncNow(id))
        assertTrue(ServiceLocator.appStateManager.notifySyncError.value.any { it.type == NotifySyncError.NetworkNotConnectedError })

        // Reopening over the normal server data lets the next sync succeed, and that success
        // empties the error list.
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        assertTrue(ServiceLocator.syncManager.syncNow(id))
        assertTrue(ServiceLocator.appStateManager.notifySyncError.value.isEmpty())
    }

    @Test
    fun `sign-in refuses an unknown address, another protocol and an account already added`() = runBlocking {
        val repo = ServiceLocator.accountRepository
        // An unknown address fails with exception type 5, and the address is carried as
        // exceptionData.
        val unknown = assertThrows<MessagingException> { runBlocking { repo.signIn("eas", "nobody@example.com") } }
        assertEquals(5, unknown.exceptionType)
        assertEquals("nobody@example.com", unknown.exceptionData)
        assertEquals(5, assertThrows<MessagingException> { runBlocking { repo.signIn("eas", "bob@example.org") } }.exceptionType)
        // An address that differs from the added account only by letter case is refused with type
        // 125, so the already-added check ignores case.
        assertEquals(125, assertThrows<MessagingException> { runBlocking { repo.signIn("eas", "Alice@example.com") } }.exceptionType)
        // The added account is kept: a new start over the same data folder has it.
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        // After a fresh open over the same data folder, the account list holds exactly the one
        // account added in setup.
        assertEquals(listOf("alice@example.com"), ServiceLocator.accountRepository.accounts.value.map { it.emailAddress })
        // Alice's workspace provisions AI, so the mail AI features are on.
        assertEquals(true, ServiceLocator.preferenceRepository.getUseAi())
    }
}
