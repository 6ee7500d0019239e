/*
 * Checks the chat repository end to end against the example account-server data. Before each test
 * it opens ServiceLocator over a fresh temporary folder, signs in and adds the alice account, and
 * syncs its chat. Tests read rooms and messages back by taking the first value of the repository's
 * flows. They also compare against what the account server's chat side now holds, so both the
 * local store and the round trip to the server are covered.
 */
package com.ninefolders.hd3.data

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import java.io.File
import kotlin.test.assertEquals

/** The chat data of alice, synced from the account server stand-in's example data. */
class ChatRepositoryTest {
    @TempDir
    lateinit var dataDir: File
    private lateinit var alice: AccountEntity
    /**
     * repo and server are getters so that ServiceLocator is read when a test runs, after open() in
     * the setup, rather than when the test object is built before setup.
     */
    private val repo get() = ServiceLocator.chatRepository
    private val server get() = ServiceLocator.accountServer.chat

    @BeforeEach
    fun signInAndSync() = runBlocking {
        // Each test gets its own TempDir, so stores never carry over between tests. The server
        // data folder is a relative path, resolved against the working directory.
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val accounts = ServiceLocator.accountRepository
        alice = accounts.addAccount(accounts.signIn("eas", "alice@example.com"))
        repo.sync(alice.id)
    }

    /**
     * Finds a room by exact display name in the first list the rooms flow emits. first throws
     * NoSuchElementException if no room has that name.
     */
    private fun room(name: String) = runBlocking { repo.rooms(alice.id).first().first { it.name == name } }
    private fun messages(name: String): List<ChatMessageItem> = runBlocking { repo.messages(room(name).id).first() }

    @Test
    fun syncPullsRoomsMembersAndMessages() {
        val rooms = runBlocking { repo.rooms(alice.id).first() }
        // Room order and unread counts are both checked: the first room has one unread message and
        // the design room has none.
        assertEquals(listOf("Carol Diaz" to 1, "Design team" to 0), rooms.map { it.name to it.unreadCount })
        val design = messages("Design team")
        assertEquals(6, design.size)
        // Message 1 has a mention whose index is the string "0", and it resolves to the signed-in
        // account's member. Message 2 replies to server message "2", and message 4 has parent "4".
        assertEquals("alice@example.com", design[1].mentions!!.single { it.index == "0" }.member.emailAddress)
        assertEquals("2", design[2].chatReply!!.messageId)
        assertEquals(1, design[3].comments)
        assertEquals("4", design[4].parentId)
        assertEquals(listOf("review-notes.txt"), design[3].files.map { it.name })
        // The lookup uses an upper-case address and still finds the member, so findMember matches
        // addresses regardless of case.
        assertEquals("Bob Chen", repo.findMember(alice.id, "BOB@example.org")!!.name)
        // Carol has read up to message 4 of the design room; bob has read all of it.
        assertEquals(listOf(6L, 4L), room("Design team").chatMembersLastReadMessageIds.map { it.serverId })
    }

    @Test
    fun sendingReactingAndDeletingGoBackToTheServer() = runBlocking {
        val design = room("Design team")
        // The text carries an <at id="0"> tag, and the address list is passed separately. The
        // server keeps that list as the message's mentions.
        repo.send(design.id, "<at id=\"0\">Bob Chen</at> done", listOf("bob@example.org"), null, null, emptyList())
        val sent = messages("Design team").last()
        // A send the server accepts leaves the newest local message in Normal state.
        assertEquals(ChatItemFlags.Normal, sent.status)
        assertEquals(listOf("bob@example.org"), server.messages("alice@example.com", "design").last().mentions)

        val like = ChatReactionInput(ChatReactionType.Like)
        repo.react(messages("Design team")[0], like)
        assertEquals(listOf("alice@example.com"), server.messages("alice@example.com", "design")[0].reactions.map { it.email })
        // The same reaction again takes it back.
        repo.react(messages("Design team")[0], like)
        // After the second identical reaction, the server holds no reactions at all on that
        // message.
        assertEquals(emptyList(), server.messages("alice@example.com", "design")[0].reactions)

        val fromBob = messages("Design team")[0]
        // Deleting another member's message is refused with UNAUTHORIZED. The inner runBlocking is
        // needed because assertThrows takes a non-suspending lambda.
        assertEquals(MessagingException.UNAUTHORIZED, assertThrows<MessagingException> { runBlocking { repo.delete(fromBob) } }.exceptionType)
        repo.delete(sent)
        // The deleted message is not removed from the list; it stays last with status Delete.
        assertEquals(ChatItemFlags.Delete, messages("Design team").last().status)
    }

    @Test
    fun aFailedSendCanBeSentAgainOrDropped() = runBlocking {
        val design = room("Design team")
        val file = File(dataDir, "plan.txt")
        // plan.txt has not been written yet, so the attachment cannot be sent and the message is
        // kept with status Failed.
        repo.send(design.id, "plan", emptyList(), null, null, listOf(file))
        val failed = messages("Design team").last()
        assertEquals(ChatItemFlags.Failed, failed.status)

        // Writing the file now is what lets resend succeed for the same failed message.
        file.writeText("the plan")
        repo.resend(failed)
        val sent = messages("Design team").last()
        // The resent message carries the attachment under its file name with status Normal, and
        // readFile returns the bytes that were written.
        assertEquals(listOf("plan.txt") to ChatItemFlags.Normal, sent.files.map { it.name } to sent.status)
        assertEquals("the plan", String(repo.readFile(sent.files.single())))

        // A missing attachment fails the send again. Deleting that failed message drops it
        // entirely, so the last message is the earlier "plan" one rather than a Delete-marked row.
        repo.send(design.id, "again", emptyList(), null, null, listOf(File(dataDir, "missing.txt")))
        repo.delete(messages("Design team").last())
        assertEquals("plan", messages("Design team").last().content)
    }

    @Test
    fun readingARoomClearsItsUnreadCount() = runBlocking {
        // markRead changes both sides: the local unread count drops to 0, the local last-read id
        // becomes 2, and the server stores 2 as alice's last read message in that room.
        repo.markRead(room("Carol Diaz").id)
        assertEquals(0, room("Carol Diaz").unreadCount)
        assertEquals(2L, room("Carol Diaz").lastReadMessageId)
        assertEquals(2L, server.rooms("alice@example.com").first { it.id == "carol" }.lastRead["alice@example.com"])
    }
}
