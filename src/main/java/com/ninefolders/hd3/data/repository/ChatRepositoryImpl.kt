/*
 * Holds each account's chat rooms, server messages, members and unsent messages in one immutable
 * State inside a MutableStateFlow. Every change is a copy made through update, and the room and
 * message flows are projections of that state. sync replaces an account's rooms wholesale; after a
 * send, edit, delete, reaction or read mark, refresh pulls just that room again. An outgoing
 * message waits in pending under a local id while it is posted; on success it leaves pending, and
 * on failure it stays there marked Failed for resend. Contents of files in pulled messages are
 * cached by file id for readFile.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.model.ChatMemberProxy
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.chat.ChatFile
import com.ninefolders.hd3.domain.model.chat.ChatItemFlags
import com.ninefolders.hd3.domain.model.chat.ChatLastReadMessageId
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.chat.MentionMember
import com.ninefolders.hd3.domain.model.chat.MentionMemberInfo
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import com.ninefolders.hd3.domain.model.virtual.selfReactionInput
import com.ninefolders.hd3.domain.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import so.rework.stub.server.ChatServer
import java.io.File
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps the chat the server holds for each account in memory: rooms, their members and messages.
 * Messages being sent stand in the list with status Sending (Failed when the server refused them)
 * until the server's copy replaces them.
 */
class ChatRepositoryImpl(
    private val server: ChatServer,
    private val accounts: () -> List<AccountEntity>,
) : ChatRepository {
    /**
     * Pairs the entity shown to the UI with the server's room data, whose id and lastRead the
     * calls below use, and with the owning account.
     */
    private class Room(val entity: ChatRoomEntity, val meta: ChatServer.ServerRoom, val account: AccountEntity)

    /**
     * A message waiting to go out: the item shown plus what post needs to send it again. replyTo
     * and parent are server message ids parsed from the item's strings.
     */
    private data class Pending(val message: ChatMessageItem, val files: List<File>, val replyTo: Long?, val parent: Long?)

    /**
     * members is keyed by account id, then by the member email as the server gave it.
     */
    private data class State(
        val rooms: Map<Long, Room> = emptyMap(),
        val server: Map<Long, List<ChatServer.ServerMessage>> = emptyMap(),
        val pending: Map<Long, List<Pending>> = emptyMap(),
        val members: Map<Long, Map<String, ChatMemberProxy>> = emptyMap(),
    )

    /**
     * All reads go through state.value and all writes through update. update may run its lambda
     * more than once if another writer gets in between, so the lambdas only build new copies.
     */
    private val state = MutableStateFlow(State())
    /**
     * Maps "accountId:serverRoomId" to a local room id under its own lock. Entries are never
     * removed, so a room keeps its id across syncs.
     */
    private val roomIds = HashMap<String, Long>()
    /**
     * One counter serves both room ids and the "local-N" message ids.
     */
    private val nextId = AtomicLong(1)
    /**
     * File contents by server file id, filled on every pull and read by readFile; accessed only
     * while holding its lock.
     */
    private val fileBytes = HashMap<Long, ByteArray>()

    private fun roomId(accountId: Long, serverId: String) = synchronized(roomIds) {
        roomIds.getOrPut("$accountId:$serverId") { nextId.getAndIncrement() }
    }

    private fun account(accountId: Long): AccountEntity = accounts().firstOrNull { it.id == accountId }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No account $accountId", accountId)

    private fun room(roomId: Long): Room = state.value.rooms[roomId]
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No room $roomId", roomId)

    override fun findMember(accountId: Long, memberEmail: String): ChatMemberEntity? =
        state.value.members[accountId]?.get(memberEmail.lowercase())

    /**
     * Rooms are sorted newest last message first. distinctUntilChanged suppresses an emission when
     * the projected list equals the previous one.
     */
    override fun rooms(accountId: Long): Flow<List<ChatRoomEntity>> = state.map { s ->
        s.rooms.values.filter { it.account.id == accountId }.map { it.entity }.sortedByDescending { it.lastMessageTime }
    }.distinctUntilChanged()

    override fun messages(roomId: Long): Flow<List<ChatMessageItem>> = state.map { s -> s.messagesOf(roomId) }.distinctUntilChanged()

    /**
     * Server messages come in server order and pending ones after them, so unsent messages always
     * show at the end. comments counts messages whose parent is this one: three messages with
     * parent 42 give message 42 comments = 3. An unknown room yields an empty list.
     */
    private fun State.messagesOf(roomId: Long): List<ChatMessageItem> {
        val room = rooms[roomId] ?: return emptyList()
        val list = server[roomId].orEmpty()
        val byId = list.associateBy { it.id }
        val members = members[room.account.id].orEmpty()
        return list.map { m -> toItem(room, m, byId, members, list.count { it.parent == m.id }) } + pending[roomId].orEmpty().map { it.message }
    }

    private fun toItem(
        room: Room,
        m: ChatServer.ServerMessage,
        byId: Map<Long, ChatServer.ServerMessage>,
        members: Map<String, ChatMemberProxy>,
        comments: Int,
    ) = ChatMessageItem(
        messageId = m.id.toString(),
        roomId = room.entity.id,
        accountEmail = room.account.emailAddress,
        serverId = m.id,
        sender = m.sender,
        senderMember = members[m.sender],
        createTime = m.time,
        content = m.html,
        reactions = m.reactions.map {
            // Reaction types match enum names ignoring case. A type that matches none becomes
            // Custom, carrying the server's data or, lacking it, the type string itself.
            val type = ChatReactionType.entries.firstOrNull { t -> t.name.equals(it.type, true) } ?: ChatReactionType.Custom
            ChatReaction(ChatReactionInput(type, if (type == ChatReactionType.Custom) it.data ?: it.type else null), it.email)
        },
        mentions = m.mentions.mapIndexed { i, email ->
            MentionMember(MentionMemberInfo(members[email]?.name ?: email, email), i.toString())
        },
        chatReply = m.replyTo?.let { byId[it] }?.let { r ->
            ChatReply(r.id.toString(), r.sender, members[r.sender]?.name ?: r.sender, r.html)
        },
        comments = comments,
        parentId = m.parent?.toString(),
        files = m.files.map { ChatFile(it.id, it.name, it.bytes.size.toLong(), it.mimeType) },
        status = if (m.deleted) ChatItemFlags.Delete else ChatItemFlags.Normal,
    )

    /** Rebuilds a room's entity from the server's room and messages. */
    private fun entity(id: Long, account: AccountEntity, r: ChatServer.ServerRoom, messages: List<ChatServer.ServerMessage>): ChatRoomEntity {
        // Read positions are keyed by the lowercased address; a missing entry counts as 0, meaning
        // nothing read.
        val me = account.emailAddress.lowercase()
        val myLastRead = r.lastRead[me] ?: 0
        // The room preview uses the last message that is neither deleted nor a thread reply; with
        // none, the preview is empty with time 0.
        val last = messages.lastOrNull { !it.deleted && it.parent == null }
        // unreadCount counts others' undeleted messages with ids above my last read. With lastRead
        // 10 and messages 9, 11 and 12 from others, it is 2.
        return ChatRoomEntity(
            id = id,
            accountId = account.id,
            serverId = r.id,
            name = r.name,
            chatMembers = r.members.map { ChatMemberOfRoom(it.email, it.name) },
            chatMembersLastReadMessageIds = r.members.filter { it.email != me }.map { ChatLastReadMessageId(it.email, r.lastRead[it.email] ?: 0) },
            lastMessage = last?.html.orEmpty(),
            lastMessageTime = last?.time ?: 0,
            unreadCount = messages.count { it.id > myLastRead && it.sender != me && !it.deleted },
            lastReadMessageId = myLastRead,
        )
    }

    /**
     * Every room's messages are fetched before state changes, so a failure midway leaves the old
     * state untouched.
     */
    override suspend fun sync(accountId: Long) = withContext(Dispatchers.IO) {
        val account = account(accountId)
        val rooms = server.rooms(account.emailAddress)
        val pulled = rooms.associate { r -> roomId(accountId, r.id) to (r to server.messages(account.emailAddress, r.id)) }
        // Caches every file's bytes so readFile can answer without asking the server.
        synchronized(fileBytes) { pulled.values.flatMap { it.second }.flatMap { it.files }.forEach { fileBytes[it.id] = it.bytes } }
        // Members of all rooms are merged by email; a person found in several rooms keeps the last
        // entry seen.
        val members = rooms.flatMap { it.members }.associate {
            it.email to ChatMemberProxy().apply { email = it.email; name = it.name; avatarUrl = it.avatarUrl }
        }
        // This account's rooms and messages are replaced while other accounts' are kept, so a room
        // the server no longer returns disappears. Pending messages are not touched.
        state.update { s ->
            s.copy(
                rooms = s.rooms.filterValues { it.account.id != accountId } +
                    pulled.mapValues { (id, p) -> Room(entity(id, account, p.first, p.second), p.first, account) },
                server = s.server.filterKeys { s.rooms[it]?.account?.id != accountId } + pulled.mapValues { it.value.second },
                members = s.members + (accountId to members),
            )
        }
    }

    /** Pulls one room again after a change was sent. */
    private fun refresh(roomId: Long) {
        // Throws NOT_FOUND if the room is gone, and NoSuchElementException from first if the
        // server no longer lists it. Unlike sync, members are not updated.
        val room = room(roomId)
        val email = room.account.emailAddress
        val meta = server.rooms(email).first { it.id == room.meta.id }
        val messages = server.messages(email, meta.id)
        synchronized(fileBytes) { messages.flatMap { it.files }.forEach { fileBytes[it.id] = it.bytes } }
        state.update { s ->
            s.copy(
                rooms = s.rooms + (roomId to Room(entity(roomId, room.account, meta, messages), meta, room.account)),
                server = s.server + (roomId to messages),
            )
        }
    }

    override suspend fun send(roomId: Long, html: String, mentions: List<String>, reply: ChatReply?, parentId: String?, files: List<File>) {
        val room = room(roomId)
        // The local copy shows at once with a "local-N" id and serverId 0, which delete uses to
        // tell unsent messages apart. Its files get id 0 and their on-disk size.
        val local = ChatMessageItem(
            messageId = "local-${nextId.getAndIncrement()}",
            roomId = roomId,
            accountEmail = room.account.emailAddress,
            serverId = 0,
            sender = room.account.emailAddress.lowercase(),
            senderMember = findMember(room.account.id, room.account.emailAddress),
            createTime = System.currentTimeMillis(),
            content = html,
            mentions = mentions.mapIndexed { i, e -> MentionMember(MentionMemberInfo(findMember(room.account.id, e)?.name ?: e, e), i.toString()) },
            chatReply = reply,
            parentId = parentId,
            files = files.map { ChatFile(0, it.name, it.length(), mimeType(it)) },
            status = ChatItemFlags.Sending,
        )
        // Reply and parent ids are parsed back to numbers; ids that aren't numeric, such as a
        // local one, become null.
        post(Pending(local, files, reply?.messageId?.toLongOrNull(), parentId?.toLongOrNull()))
    }

    /**
     * Guesses from the file name's extension and falls back to a generic binary type.
     */
    private fun mimeType(file: File) = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    /**
     * Setting the message to Sending first both appends a new message and resets a Failed one that
     * is being resent. Only MessagingException and IOException are absorbed after marking the
     * message Failed; other exceptions are rethrown after that.
     */
    private suspend fun post(p: Pending) = withContext(Dispatchers.IO) {
        val roomId = p.message.roomId
        setPending(roomId, p.message.messageId, p.copy(message = p.message.copy(status = ChatItemFlags.Sending)))
        val room = room(roomId)
        try {
            // File contents are read here, at posting time, so a resend reads the files from disk
            // again.
            server.send(
                room.account.emailAddress, room.meta.id, p.message.content,
                p.message.mentions.orEmpty().map { it.member.emailAddress }, p.replyTo, p.parent,
                p.files.map { it.name to it.readBytes() }, p.files.map { mimeType(it) },
            )
            setPending(roomId, p.message.messageId, null)
            refresh(roomId)
        } catch (e: Exception) {
            setPending(roomId, p.message.messageId, p.copy(message = p.message.copy(status = ChatItemFlags.Failed)))
            if (e !is MessagingException && e !is java.io.IOException) throw e
        }
    }

    /** Puts [p] in the place of the pending message [messageId] (at the end when new); null takes it away. */
    private fun setPending(roomId: Long, messageId: String, p: Pending?) = state.update { s ->
        val list = s.pending[roomId].orEmpty()
        // Example: with pending [a, b], setting b replaces it in place, setting a new c appends it
        // to give [a, b, c], and null for a leaves [b, c].
        val index = list.indexOfFirst { it.message.messageId == messageId }
        val next = when {
            p == null -> list.filterNot { it.message.messageId == messageId }
            index < 0 -> list + p
            else -> list.toMutableList().also { it[index] = p }
        }
        s.copy(pending = s.pending + (roomId to next))
    }

    /**
     * The server applies the edit by server id, then the room is pulled again to show it.
     */
    override suspend fun edit(message: ChatMessageItem, html: String, mentions: List<String>) = withContext(Dispatchers.IO) {
        val room = room(message.roomId)
        server.edit(room.account.emailAddress, room.meta.id, message.serverId, html, mentions)
        refresh(message.roomId)
    }

    override suspend fun directRoom(accountId: Long, member: ChatMemberEntity): ChatRoomEntity = withContext(Dispatchers.IO) {
        val account = account(accountId)
        // An existing room counts as the direct room only if its members' addresses, as the server
        // lists them, are exactly this lowercased pair.
        val pair = setOf(account.emailAddress.lowercase(), member.email.lowercase())
        state.value.rooms.values.firstOrNull { r -> r.account.id == accountId && r.meta.members.map { it.email }.toSet() == pair }?.let { return@withContext it.entity }
        // Otherwise a room named after the member is created on the server with the member listed,
        // and it is added to state with no messages and without a pull.
        val meta = server.createRoom(account.emailAddress, emailName(member.name, member.email), listOf(ChatServer.ServerMember(member.email.lowercase(), member.name ?: member.email, member.avatarUrl)))
        val id = roomId(accountId, meta.id)
        val entity = entity(id, account, meta, emptyList())
        state.update { s -> s.copy(rooms = s.rooms + (id to Room(entity, meta, account)), server = s.server + (id to emptyList())) }
        entity
    }

    override suspend fun resend(message: ChatMessageItem) {
        // Only messages still in pending can be resent; anything else is ignored.
        val p = state.value.pending[message.roomId]?.firstOrNull { it.message.messageId == message.messageId } ?: return
        post(p)
    }

    override suspend fun delete(message: ChatMessageItem) = withContext(Dispatchers.IO) {
        // serverId 0 marks a message the server never accepted, so deleting it only removes it
        // from pending.
        if (message.serverId == 0L) {
            setPending(message.roomId, message.messageId, null)
        } else {
            val room = room(message.roomId)
            server.delete(room.account.emailAddress, room.meta.id, message.serverId)
            refresh(message.roomId)
        }
    }

    override suspend fun react(message: ChatMessageItem, input: ChatReactionInput) = withContext(Dispatchers.IO) {
        val room = room(message.roomId)
        // Choosing the reaction the user already has turns it off: the server receives a null
        // type.
        val off = message.selfReactionInput() == input
        server.react(room.account.emailAddress, room.meta.id, message.serverId, if (off) null else input.type.name, input.data)
        refresh(message.roomId)
    }

    override suspend fun markRead(roomId: Long) = withContext(Dispatchers.IO) {
        val room = room(roomId)
        // Skips the call when the room has no messages, or when my stored read position already
        // reaches the last message id, for example lastRead 12 with the last message 12.
        val last = state.value.server[roomId]?.lastOrNull() ?: return@withContext
        if ((room.meta.lastRead[room.account.emailAddress.lowercase()] ?: 0) >= last.id) return@withContext
        server.markRead(room.account.emailAddress, room.meta.id, last.id)
        refresh(roomId)
    }

    /**
     * Only files seen in a sync or refresh are cached; any other file throws NOT_FOUND.
     */
    override suspend fun readFile(file: ChatFile): ByteArray = synchronized(fileBytes) { fileBytes[file.id] }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No file ${file.name}", file.id)
}
