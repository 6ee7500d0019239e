/*
 * Runs each message interactor directly on ServiceLocator over the synced example mailbox, then
 * checks the local store and the account server. The helpers build the inputs: single gives an
 * action option without grouping, group gives one that can reach the whole conversation, and
 * itemId wraps a message as a single conversation item. report and lunch are getters, so each use
 * looks the message up again by subject in the inbox.
 */
package com.ninefolders.hd3.data

import com.ninefolders.hd3.data.interactor.message.ExportEmailInteractor
import com.ninefolders.hd3.data.interactor.message.ForwardAsAttachmentInteractor
import com.ninefolders.hd3.data.interactor.message.ImportEmailInteractor
import com.ninefolders.hd3.data.interactor.message.SendAgainInteractor
import com.ninefolders.hd3.data.interactor.message.action.ArchiveMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.ChangeCategoryInteractor
import com.ninefolders.hd3.data.interactor.message.action.DeleteMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.FollowActionInteractor
import com.ninefolders.hd3.data.interactor.message.action.ImportantMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MarkAsReadOrUnReadInteractor
import com.ninefolders.hd3.data.interactor.message.action.MarkReadWhenOpeningEmailInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveToJunkMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveToNotJunkMessageInteractor
import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.data.mime.MimeCodec
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.interactor.interactors.PriorityInboxChangeInteractor
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageActionOption
import com.ninefolders.hd3.domain.model.MessageArchiveOrJunkStatus
import com.ninefolders.hd3.domain.model.MessageGroupOption
import com.ninefolders.hd3.domain.model.TrashAction
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import so.rework.app.data.ServiceLocator
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class MessageInteractorsTest : DomainTestBase() {
    /**
     * Looked up afresh on every access. Once the report has left the inbox, reading this getter
     * throws.
     */
    private val report get() = message("Quarterly report draft")
    private val lunch get() = message("Team lunch on Thursday")
    private fun single(folderId: Long) = MessageActionOption(groupOption = null, folderId = folderId)
    /**
     * update controls whether the action spreads to the rest of the conversation, as the
     * read/unread test shows. The two false flags are passed as they stand.
     */
    private fun group(folderId: Long, update: Boolean = true) = MessageActionOption(MessageGroupOption(update, false, false, folderId), folderId)
    private fun itemId(m: MessageEntity) = ConversationItemId(m.id, m.accountKey, ConversationItemType.Single, m.conversationId)
    private val inboxId get() = folder(Folder.TYPE_INBOX).id
    /**
     * Reads the message by id from the repository. The !! throws if the message has been removed
     * from the store.
     */
    private fun fresh(m: MessageEntity) = ServiceLocator.messageRepository.getMessage(m.id)!!

    @Test
    fun `archive moves the whole conversation on the server and in the store`() = runBlocking {
        // With the group option, archiving the report's item also moves its reply. Both end up in
        // Archive, and only the lunch note stays in the server's inbox.
        val status = ArchiveMessageInteractor(ServiceLocator)(listOf(itemId(report)), group(inboxId))
        assertEquals(MessageArchiveOrJunkStatus.Success, status)
        assertEquals(setOf("Quarterly report draft", "Re: Quarterly report draft"), messagesIn(Folder.TYPE_ARCHIVE).map { it.subject }.toSet())
        assertEquals(listOf("Team lunch on Thursday"), serverSubjects("inbox"))
    }

    @Test
    fun `move to junk and back with not junk`() = runBlocking {
        // single(inboxId) applies the action to this one message from the inbox.
        assertEquals(MessageArchiveOrJunkStatus.Success, MoveToJunkMessageInteractor(ServiceLocator)(setOf(itemId(lunch)), single(inboxId)))
        assertTrue(serverSubjects("junk").contains("Team lunch on Thursday"))
        val junked = message("Team lunch on Thursday", Folder.TYPE_JUNK)
        // The not-junk interactor takes the account id, raw message ids and the junk folder as
        // source, and returns true on success. The message then has the inbox as its mailbox.
        assertTrue(MoveToNotJunkMessageInteractor(ServiceLocator)(alice.id, listOf(junked.id), single(folder(Folder.TYPE_JUNK).id)))
        assertEquals(inboxId, fresh(junked).mailboxKey)
    }

    @Test
    fun `move puts a message in the chosen folder`() = runBlocking {
        // Move takes message ids, the target folder id and the source option. Only the server side
        // is checked here.
        MoveMessageInteractor(ServiceLocator)(listOf(lunch.id), folder(Folder.TYPE_ARCHIVE).id, single(inboxId))
        assertEquals(listOf("Team lunch on Thursday"), serverSubjects("archive"))
    }

    @Test
    fun `delete moves to trash with undo, and deleting from trash is permanent`() = runBlocking {
        // The same store is given to the interactor and used for undo, which is how undoDelete
        // knows which deletes to reverse.
        val store = DeleteEmailStateStore()
        val delete = DeleteMessageInteractor(ServiceLocator, store)
        val deleted = lunch
        val id = deleted.id
        // A delete from the inbox moves the row to Trash instead of removing it, and isShowConfirm
        // is true for the deleted item.
        delete(listOf(id), single(inboxId))
        assertEquals(folder(Folder.TYPE_TRASH).id, ServiceLocator.messageRepository.getMessage(id)!!.mailboxKey)
        assertTrue(ServiceLocator.conversationRepository.isShowConfirm(listOf(itemId(deleted))))
        // Undoing through the shared store puts the message back in the inbox.
        store.undoDelete(listOf(id))
        assertEquals(inboxId, ServiceLocator.messageRepository.getMessage(id)!!.mailboxKey)

        delete(listOf(id), single(inboxId))
        // The second delete has Trash as its source, so the message is removed from the store and
        // the server's trash ends up empty.
        delete(listOf(id), single(folder(Folder.TYPE_TRASH).id))
        assertEquals(null, ServiceLocator.messageRepository.getMessage(id))
        assertTrue(serverSubjects("trash").isEmpty())

        // With PermanentlyDelete, a delete from the inbox skips Trash and removes the report from
        // the server's inbox.
        delete(listOf(report.id), single(inboxId).copy(action = TrashAction.PermanentlyDelete))
        assertFalse(serverSubjects("inbox").contains("Quarterly report draft"))
    }

    @Test
    fun `follow up sets and clears the flag`() = runBlocking {
        // With 1 the report ends up flagged, both locally and on the server; with 0 the lunch note
        // ends up unflagged.
        FollowActionInteractor(ServiceLocator)(listOf(report.id), 1, single(inboxId))
        assertTrue(fresh(report).flagged)
        FollowActionInteractor(ServiceLocator)(listOf(lunch.id), 0, single(inboxId))
        assertFalse(fresh(lunch).flagged)
        assertTrue(ServiceLocator.accountServer.messages("alice@example.com", "inbox").single { it.serverId == report.serverId }.flagged)
    }

    @Test
    fun `important marks the message`() = runBlocking {
        ImportantMessageInteractor(ServiceLocator)(alice.id, listOf(lunch.id), true, single(inboxId))
        assertTrue(fresh(lunch).important)
    }

    @Test
    fun `mark read and unread reach the whole group only when asked`() = runBlocking {
        val reply = message("Re: Quarterly report draft")
        // With update = false, marking the reply unread changes only the reply.
        MarkAsReadOrUnReadInteractor(ServiceLocator)(listOf(reply.id), false, group(inboxId, update = false))
        assertFalse(fresh(reply).read)
        // With update = true, marking the reply read also reaches the report, because the two
        // share one conversation.
        MarkAsReadOrUnReadInteractor(ServiceLocator)(listOf(reply.id), true, group(inboxId, update = true))
        assertTrue(fresh(reply).read && fresh(report).read)
    }

    @Test
    fun `opening an unread message marks it read once`() = runBlocking {
        val open = MarkReadWhenOpeningEmailInteractor(ServiceLocator)
        // Returns true the first time, when it turns an unread message read. It returns false on
        // the second call, when there is nothing left to change.
        assertTrue(open(lunch.id))
        assertFalse(open(lunch.id))
    }

    @Test
    fun `categories change and undo`() = runBlocking {
        // Categories come from the repository as entities and are mapped to the UI Category type
        // that the interactor takes.
        val categories = ServiceLocator.categoryRepository.getCategoriesByAccountId(alice.id).map { it.toUiMapper() }
        val urgent: Category = categories.single { it.name == "Urgent" }
        ChangeCategoryInteractor(ServiceLocator)(listOf(lunch.id), listOf(urgent), single(inboxId))
        assertEquals(listOf(urgent.id), fresh(lunch).categoryIds)
        // undoCategories takes message ids and restores the list the message had before, which
        // here is empty.
        ServiceLocator.conversationRepository.undoCategories(listOf(lunch.id))
        assertEquals(emptyList(), fresh(lunch).categoryIds)
    }

    @Test
    fun `a sender moved to other leaves the important part of the focused inbox`() = runBlocking {
        val important = MessageOption().apply { focusInboxOption = FocusedInbox.InboxImportant }
        // Marking this sender Important makes their message the only one in the Important view.
        // Moving the same sender to Other empties that view again.
        PriorityInboxChangeInteractor(ServiceLocator)(alice.id, "carol@example.net", FocusedInbox.InboxImportant)
        val repo = ServiceLocator.conversationRepository
        assertEquals(listOf("Team lunch on Thursday"), repo.getMessages(alice.toUiMapper(), folder(Folder.TYPE_INBOX), important).map { it.subject })
        PriorityInboxChangeInteractor(ServiceLocator)(alice.id, "carol@example.net", FocusedInbox.InboxOther)
        assertTrue(repo.getMessages(alice.toUiMapper(), folder(Folder.TYPE_INBOX), important).isEmpty())
    }

    @Test
    fun `send again sends the message and reports a failure`() = runBlocking {
        var failed: Boolean? = null
        // The callback receives false on success. The message is really sent again, so the
        // server's Sent folder now holds two copies.
        SendAgainInteractor(ServiceLocator)(itemId(message("Meeting notes", Folder.TYPE_SENT))) { failed = it }
        assertEquals(false, failed)
        assertEquals(2, serverSubjects("sent").count { it == "Meeting notes" })
        // For an item with id -5 the callback reports true, which signals failure.
        SendAgainInteractor(ServiceLocator)(ConversationItemId(-5, alice.id, ConversationItemType.Single, 0)) { failed = it }
        assertEquals(true, failed)
        // The server refuses a recipient at a domain that cannot exist: the message stays in the outbox, marked failed.
        val outbox = folder(Folder.TYPE_OUTBOX)
        // append stores a freshly built MIME message in the Outbox and returns the stored entity.
        val refused = ServiceLocator.mailActions.append(outbox, MimeCodec.build("alice@example.com", listOf("carl@nowhere.invalid"), emptyList(), "Refused", "text"))
        // failed is reset so the next assertion proves the third call reported something on its
        // own.
        failed = null
        SendAgainInteractor(ServiceLocator)(itemId(refused)) { failed = it }
        assertEquals(true, failed)
        assertEquals(outbox.id to true, fresh(refused).let { it.mailboxKey to it.sendFailed })
    }

    @Test
    fun `forward as attachment writes the message as an eml file`() = runBlocking {
        var eml: File? = null
        // The callback receives the written file, and its contents parse back to the original
        // subject.
        ForwardAsAttachmentInteractor(alice.id, ServiceLocator)(listOf(itemId(lunch))) { eml = it.file }
        assertEquals("Team lunch on Thursday", MimeCodec.parse(eml!!.readBytes()).subject)
    }

    @Test
    fun `export to eml then import gives back subject, sender and body`() = runBlocking {
        val file = File(dataDir, "out.eml")
        val export = ExportEmailInteractor(ServiceLocator)
        var progress = 0
        // The progress callback's second argument reaches 1 after exporting one message, and the
        // report counts one success.
        export(listOf(report.id), file, {}) { _, p -> progress = p }
        assertEquals(1, progress)
        assertEquals(1, export.getReportData().successCount.get())

        // Two paths are imported. The exported file succeeds, and the missing one is counted as a
        // failure without stopping the import.
        val result = ImportEmailInteractor(ServiceLocator)(folder(Folder.TYPE_ARCHIVE), listOf(file.toPath(), File(dataDir, "missing.eml").toPath()))
        assertEquals(1, result.successCount.get())
        assertEquals(1, result.failedCount.get())
        val imported = message("Quarterly report draft", Folder.TYPE_ARCHIVE)
        assertEquals(report.fromAddress, imported.fromAddress)
        assertEquals(report.bodyText, imported.bodyText)
        // singleOrNull also checks that the import put exactly one copy of that subject in the
        // server's archive.
        assertNotNull(serverSubjects("archive").singleOrNull { it == "Quarterly report draft" })

        val zip = File(dataDir, "two.zip")
        // Exporting two messages to a .zip path gives an archive with one entry per message.
        ExportEmailInteractor(ServiceLocator)(listOf(report.id, lunch.id), zip, {}) { _, _ -> }
        assertEquals(2, ZipFile(zip).use { it.size() })
    }
}
