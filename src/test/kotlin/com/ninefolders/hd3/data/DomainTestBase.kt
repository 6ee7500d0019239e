/*
 * Base for the mail-domain tests. Before each test it opens ServiceLocator over a fresh TempDir
 * and the example server data, signs alice in, adds the account and runs one full sync. Its
 * helpers then read folders and messages from the local store, and subjects straight from the
 * account server, so subclasses can check both sides after an action.
 */
package com.ninefolders.hd3.data

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import java.io.File

/** Opens the program's data over a temporary folder and the stand-in's example data, with alice signed in and synced. */
abstract class DomainTestBase {
    @TempDir
    lateinit var dataDir: File
    lateinit var alice: AccountEntity

    @BeforeEach
    fun openAndSync() = runBlocking {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val repo = ServiceLocator.accountRepository
        alice = repo.addAccount(repo.signIn("eas", "alice@example.com"))
        // check throws IllegalStateException when syncNow returns false, so no test runs on a
        // partly filled store.
        check(ServiceLocator.syncManager.syncNow(alice.id))
    }

    fun folder(type: Int): Folder = ServiceLocator.folderRepository.getFolderByType(alice.id, type)!!

    fun messagesIn(type: Int): List<MessageEntity> = runBlocking {
        // Conversation grouping is turned off so messages come back one per item. flatMap still
        // joins the messages of every returned item into a single list.
        val option = MessageOption().apply { useConversation = false }
        ServiceLocator.conversationRepository.getMessages(alice.toUiMapper(), folder(type), option).flatMap { it.messages }
    }

    /**
     * Throws NoSuchElementException when no message in that folder has exactly this subject, for
     * example after it has been moved elsewhere.
     */
    fun message(subject: String, type: Int = Folder.TYPE_INBOX): MessageEntity = messagesIn(type).first { it.subject == subject }

    /** What the account server now holds for alice in the folder [folderId]. */
    fun serverSubjects(folderId: String): List<String> =
        ServiceLocator.accountServer.messages("alice@example.com", folderId).map {
            // The server keeps raw MIME, so each message is parsed to get its subject.
            com.ninefolders.hd3.data.mime.MimeCodec.parse(it.mime).subject
        }
}
