/*
 * Stand-in for the chat part of the remote account server: rooms, their members and messages,
 * reactions and read marks. It runs in-process over the account data folder and keeps the changes
 * the program sends in memory for the run.
 *
 * Layout under <data folder>/<email>/chat/ (an account folder without it has no rooms):
 *   rooms.json      [{"id", "name", "members": [{"email", "name", "avatar"?}], "lastRead": {"<email>": <message id>}}]
 *   <room id>.json  [{"id", "sender", "time" (ISO-8601), "html", "mentions": ["<email>"], "reactions": [{"email", "type", "data"?}],
 *                     "replyTo"?, "parent"?, "files": [{"name", "type"}], "deleted"?}]
 *   files/<name>    the bytes of the files the messages name
 * In "html" a mention is written <at id="N">Name</at>, N being its place in "mentions".
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant

class ChatServer(private val dataDir: File?) {
    data class ServerMember(val email: String, val name: String, val avatarUrl: String?)
    data class ServerRoom(val id: String, val name: String, val members: List<ServerMember>, val lastRead: Map<String, Long>)
    data class ServerReaction(val email: String, val type: String, val data: String?)
    data class ServerFile(val id: Long, val name: String, val mimeType: String, val bytes: ByteArray)
    data class ServerMessage(
        val id: Long,
        val roomId: String,
        val sender: String,
        val time: Long,
        val html: String,
        val mentions: List<String>,
        val reactions: List<ServerReaction>,
        val replyTo: Long?,
        val parent: Long?,
        val files: List<ServerFile>,
        val deleted: Boolean,
    )

    private class Box(val rooms: MutableMap<String, ServerRoom>, val messages: MutableMap<String, MutableList<ServerMessage>>)

    private val boxes = HashMap<String, Box>()
    private var nextFileId = 1L
    /** Every request, in order, as "<operation> <email>". */
    val requests = mutableListOf<String>()

    private fun box(email: String): Box = boxes.getOrPut(email.lowercase()) { load(email.lowercase()) }

    private fun load(email: String): Box {
        val accountDir = dataDir?.let { File(it, email) }?.takeIf { it.isDirectory }
            ?: throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "Unknown account $email", email)
        val dir = File(accountDir, "chat")
        val rooms = LinkedHashMap<String, ServerRoom>()
        val messages = HashMap<String, MutableList<ServerMessage>>()
        for (o in readArray(File(dir, "rooms.json"))) {
            val members = o.optJSONArray("members").objects().map {
                ServerMember(it.getString("email").lowercase(), it.optString("name", it.getString("email")), it.optString("avatar").ifEmpty { null })
            }
            val read = o.optJSONObject("lastRead") ?: JSONObject()
            val room = ServerRoom(o.getString("id"), o.getString("name"), members, read.keySet().associate { it.lowercase() to read.getLong(it) })
            rooms[room.id] = room
            messages[room.id] = readArray(File(dir, "${room.id}.json")).map { m -> toMessage(dir, room.id, m) }.sortedBy { it.id }.toMutableList()
        }
        return Box(rooms, messages)
    }

    private fun toMessage(dir: File, roomId: String, m: JSONObject) = ServerMessage(
        id = m.getLong("id"),
        roomId = roomId,
        sender = m.getString("sender").lowercase(),
        time = Instant.parse(m.getString("time")).toEpochMilli(),
        html = m.optString("html"),
        mentions = m.optJSONArray("mentions")?.let { a -> (0 until a.length()).map { a.getString(it).lowercase() } }.orEmpty(),
        reactions = m.optJSONArray("reactions").objects().map {
            ServerReaction(it.getString("email").lowercase(), it.getString("type"), it.optString("data").ifEmpty { null })
        },
        replyTo = m.optLong("replyTo", 0).takeIf { it > 0 },
        parent = m.optLong("parent", 0).takeIf { it > 0 },
        files = m.optJSONArray("files").objects().map {
            ServerFile(nextFileId++, it.getString("name"), it.optString("type", "application/octet-stream"), File(dir, "files/" + it.getString("name")).readBytes())
        },
        deleted = m.optBoolean("deleted"),
    )

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun readArray(file: File) = if (file.isFile) JSONArray(file.readText()).objects() else emptyList()

    @Synchronized
    private fun <T> request(op: String, email: String, block: (Box) -> T): T {
        requests += "$op ${email.lowercase()}"
        return block(box(email))
    }

    private fun room(box: Box, email: String, roomId: String): ServerRoom {
        val room = box.rooms[roomId] ?: throw MessagingException(MessagingException.NOT_FOUND, "No room $roomId", roomId)
        if (room.members.none { it.email == email.lowercase() }) {
            throw MessagingException(MessagingException.UNAUTHORIZED, "$email is not in room $roomId", roomId)
        }
        return room
    }

    private fun message(box: Box, roomId: String, id: Long): ServerMessage =
        box.messages[roomId]?.firstOrNull { it.id == id } ?: throw MessagingException(MessagingException.NOT_FOUND, "No message $id", id)

    private fun replace(box: Box, m: ServerMessage) {
        val list = box.messages.getValue(m.roomId)
        list[list.indexOfFirst { it.id == m.id }] = m
    }

    fun rooms(email: String): List<ServerRoom> = request("rooms", email) { box -> box.rooms.values.filter { r -> r.members.any { it.email == email.lowercase() } } }

    fun messages(email: String, roomId: String): List<ServerMessage> = request("messages", email) { box ->
        room(box, email, roomId)
        box.messages.getValue(roomId).toList()
    }

    /** Posts a message from [email]; refuses an empty one, and a reply or thread parent the room does not hold. */
    fun send(
        email: String,
        roomId: String,
        html: String,
        mentions: List<String>,
        replyTo: Long?,
        parent: Long?,
        files: List<Pair<String, ByteArray>>,
        mimeTypes: List<String>,
    ): ServerMessage = request("send", email) { box ->
        room(box, email, roomId)
        if (html.isBlank() && files.isEmpty()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Empty message")
        replyTo?.let { message(box, roomId, it) }
        parent?.let { message(box, roomId, it) }
        val list = box.messages.getValue(roomId)
        val m = ServerMessage(
            (list.maxOfOrNull { it.id } ?: 0) + 1, roomId, email.lowercase(), System.currentTimeMillis(), html,
            mentions.map { it.lowercase() }, emptyList(), replyTo, parent,
            files.mapIndexed { i, (name, bytes) -> ServerFile(nextFileId++, name, mimeTypes[i], bytes) }, false,
        )
        list += m
        markRead(box, roomId, email, m.id)
        m
    }

    /** Sets [email]'s reaction to a message ([type] null takes it away); a member has one reaction a message. */
    fun react(email: String, roomId: String, messageId: Long, type: String?, data: String?) = request("react", email) { box ->
        room(box, email, roomId)
        val m = message(box, roomId, messageId)
        val others = m.reactions.filterNot { it.email == email.lowercase() }
        replace(box, m.copy(reactions = if (type == null) others else others + ServerReaction(email.lowercase(), type, data)))
    }

    /** Deletes a message; only its sender may. */
    fun delete(email: String, roomId: String, messageId: Long) = request("delete", email) { box ->
        room(box, email, roomId)
        val m = message(box, roomId, messageId)
        if (m.sender != email.lowercase()) throw MessagingException(MessagingException.UNAUTHORIZED, "Not the sender of $messageId", messageId)
        replace(box, m.copy(html = "", files = emptyList(), reactions = emptyList(), deleted = true))
    }

    /** Changes the text of a message; only its sender may, and not to nothing. */
    fun edit(email: String, roomId: String, messageId: Long, html: String, mentions: List<String>) = request("edit", email) { box ->
        room(box, email, roomId)
        val m = message(box, roomId, messageId)
        if (m.sender != email.lowercase() || m.deleted) throw MessagingException(MessagingException.UNAUTHORIZED, "Cannot edit $messageId", messageId)
        if (html.isBlank() && m.files.isEmpty()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Empty message")
        replace(box, m.copy(html = html, mentions = mentions.map { it.lowercase() }))
    }

    /** Opens a room of [email] and [members] (addresses the account's rooms know); returns it. */
    fun createRoom(email: String, name: String, members: List<ServerMember>): ServerRoom = request("createRoom", email) { box ->
        val me = box.rooms.values.flatMap { it.members }.firstOrNull { it.email == email.lowercase() } ?: ServerMember(email.lowercase(), email, null)
        val room = ServerRoom("room${box.rooms.size + 1}-${System.currentTimeMillis()}", name, listOf(me) + members.filter { it.email != me.email }, emptyMap())
        box.rooms[room.id] = room
        box.messages[room.id] = mutableListOf()
        room
    }

    fun markRead(email: String, roomId: String, messageId: Long) = request("markRead", email) { box ->
        room(box, email, roomId)
        markRead(box, roomId, email, messageId)
    }

    private fun markRead(box: Box, roomId: String, email: String, messageId: Long) {
        val room = box.rooms.getValue(roomId)
        val old = room.lastRead[email.lowercase()] ?: 0
        if (messageId > old) box.rooms[roomId] = room.copy(lastRead = room.lastRead + (email.lowercase() to messageId))
    }
}
