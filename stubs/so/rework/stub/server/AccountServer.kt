/*
 * Stand-in for the remote account server (mail, folders, categories, sign-in) that a real
 * deployment reaches over the network. It runs in-process, reads an account data folder and keeps
 * the changes the program sends in memory for the run.
 *
 * Data folder layout (the folder is named by the system property "rendavan.server.dir"):
 *   accounts.json                    [{"email", "name", "protocol": "eas" | "imap" | "gmail", "enableSignatureAi"?}]
 *   <email>/folders.json             [{"id", "name", "type", "parent"?}]  (types as in Folder)
 *   <email>/categories.json          [{"id", "name", "color"}]            (optional; "#RRGGBB" is opaque)
 *   <email>/<folder id>/<name>.eml   messages; an "X-Flags" header may list: seen flagged important
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.virtual.Folder
import org.json.JSONArray
import java.io.File

class AccountServer(private val dataDir: File?) {
    data class ServerAccount(val email: String, val name: String, val protocol: String, val enableSignatureAi: Boolean = false)
    data class ServerFolder(val id: String, val name: String, val type: Int, val parentId: String?)
    data class ServerCategory(val id: String, val name: String, val color: Int)
    data class ServerMessage(
        val serverId: String,
        val folderId: String,
        val mime: ByteArray,
        val read: Boolean,
        val flagged: Boolean,
        val important: Boolean,
        val categories: List<String>,
    )

    private class Mailbox(
        val account: ServerAccount,
        val folders: MutableList<ServerFolder>,
        val categories: MutableList<ServerCategory>,
        val messages: MutableMap<String, ServerMessage>,
    )

    private val mailboxes: MutableMap<String, Mailbox> = loadAll()
    /** The chat rooms and messages of the same accounts (ChatServer.kt). */
    val chat = ChatServer(dataDir)
    private var nextId = 1
    /** The accounts' calendars, events and sharing (CalendarServer.kt). */
    val calendars = CalendarServer(dataDir) { mailboxes.containsKey(it.lowercase()) }
    val notices = NoticeServer(dataDir)
    /** The accounts' cloud storage (CloudStorageServer.kt). */
    val cloud = CloudStorageServer(dataDir)

    private fun loadAll(): MutableMap<String, Mailbox> {
        val dir = dataDir ?: return mutableMapOf()
        val file = File(dir, "accounts.json")
        if (!file.isFile) return mutableMapOf()
        val list = JSONArray(file.readText())
        return (0 until list.length()).map { list.getJSONObject(it) }.associate { o ->
            val account = ServerAccount(o.getString("email").lowercase(), o.optString("name", o.getString("email")), o.optString("protocol", "eas"), o.optBoolean("enableSignatureAi"))
            account.email to loadMailbox(File(dir, account.email), account)
        }.toMutableMap()
    }

    private fun loadMailbox(dir: File, account: ServerAccount): Mailbox {
        val folders = readArray(File(dir, "folders.json")).map {
            ServerFolder(it.getString("id"), it.getString("name"), it.getInt("type"), it.optString("parent").ifEmpty { null })
        }
        val categories = readArray(File(dir, "categories.json")).map {
            ServerCategory(it.getString("id"), it.getString("name"), it.optString("color", "#808080").removePrefix("#").padStart(8, 'F').toLong(16).toInt())
        }
        val messages = LinkedHashMap<String, ServerMessage>()
        for (folder in folders) {
            File(dir, folder.id).listFiles { f -> f.name.endsWith(".eml") }?.sortedBy { it.name }?.forEach { f ->
                val bytes = f.readBytes()
                val flags = headerValue(bytes, "X-Flags")?.lowercase()?.split(' ', ',')?.toSet().orEmpty()
                val id = "${folder.id}/${f.nameWithoutExtension}"
                messages[id] = ServerMessage(id, folder.id, bytes, "seen" in flags, "flagged" in flags, "important" in flags, emptyList())
            }
        }
        return Mailbox(account, folders.toMutableList(), categories.toMutableList(), messages)
    }

    private fun readArray(file: File) =
        if (file.isFile) JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else emptyList()

    private fun headerValue(mime: ByteArray, name: String): String? =
        String(mime, Charsets.ISO_8859_1).lineSequence().takeWhile { it.isNotEmpty() }
            .firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(':')?.trim()

    private fun mailbox(email: String): Mailbox = mailboxes[email.lowercase()]
        ?: throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "Unknown account $email", email)

    private fun folder(box: Mailbox, folderId: String): ServerFolder = box.folders.firstOrNull { it.id == folderId }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No folder $folderId", folderId)

    private fun message(box: Mailbox, serverId: String): ServerMessage = box.messages[serverId]
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No message $serverId", serverId)

    @Synchronized
    private fun <T> request(op: String, email: String, block: (Mailbox) -> T): T {
        return block(mailbox(email))
    }

    /** Runs [block] on [email]'s folders and messages (the folder edits of MailFolderServer.kt). */
    internal fun <T> editFolders(op: String, email: String, block: (MutableList<ServerFolder>, MutableMap<String, ServerMessage>) -> T): T =
        request(op, email) { block(it.folders, it.messages) }

    /** Signs [email] in over [protocol]; refuses an address this server does not hold, or another protocol. */
    fun signIn(protocol: String, email: String): ServerAccount = request("signIn", email) { box ->
        if (box.account.protocol != protocol) {
            throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "$email does not use $protocol", email)
        }
        box.account
    }

    /** What the organization turned on for [email]'s workspace. */
    fun provision(email: String): ServerAccount = request("provision", email) { it.account }

    fun folders(email: String): List<ServerFolder> = request("folders", email) { it.folders.toList() }

    fun categories(email: String): List<ServerCategory> = request("categories", email) { it.categories.toList() }

    fun messages(email: String, folderId: String): List<ServerMessage> = request("messages", email) { box ->
        folder(box, folderId)
        box.messages.values.filter { it.folderId == folderId }
    }

    fun move(email: String, serverIds: Collection<String>, toFolderId: String) = request("move", email) { box ->
        folder(box, toFolderId)
        serverIds.forEach { id -> box.messages[id] = message(box, id).copy(folderId = toFolderId) }
    }

    fun delete(email: String, serverIds: Collection<String>) = request("delete", email) { box ->
        serverIds.forEach { message(box, it) }
        serverIds.forEach { box.messages.remove(it) }
    }

    /** Changes the given flags of a message; a null leaves that flag as it is. */
    fun update(
        email: String,
        serverId: String,
        read: Boolean? = null,
        flagged: Boolean? = null,
        important: Boolean? = null,
        categories: List<String>? = null,
    ) = request("update", email) { box ->
        val m = message(box, serverId)
        categories?.forEach { c -> if (box.categories.none { it.id == c }) throw MessagingException(MessagingException.NOT_FOUND, "No category $c", c) }
        box.messages[serverId] = m.copy(
            read = read ?: m.read, flagged = flagged ?: m.flagged,
            important = important ?: m.important, categories = categories ?: m.categories
        )
    }

    /** Stores [mime] in [folderId] (an import, or a draft); returns the new message. */
    fun append(email: String, folderId: String, mime: ByteArray, read: Boolean = true): ServerMessage = request("append", email) { box ->
        folder(box, folderId)
        val m = ServerMessage("$folderId/n${nextId++}", folderId, mime, read, false, false, emptyList())
        box.messages[m.serverId] = m
        m
    }

    /**
     * Sends [mime]: the server keeps a copy in the account's sent folder (type 5). It refuses a
     * message with no recipient, or one at a domain that cannot exist (".invalid", RFC 2606).
     */
    fun send(email: String, mime: ByteArray): ServerMessage = request("send", email) { box ->
        val recipients = listOf("To", "Cc", "Bcc").mapNotNull { headerValue(mime, it) }
            .flatMap { Regex("[^\\s<>,\"]+@([^\\s<>,\"]+)").findAll(it).toList() }
        if (recipients.isEmpty()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "No recipient", email)
        recipients.firstOrNull { it.groupValues[1].trimEnd('.').endsWith(".invalid", ignoreCase = true) }?.let {
            throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Unknown domain: ${it.value}", email)
        }
        val sent = box.folders.firstOrNull { it.type == Folder.TYPE_SENT }
            ?: throw MessagingException(MessagingException.NOT_FOUND, "No sent folder", email)
        val m = ServerMessage("${sent.id}/s${nextId++}", sent.id, mime, true, false, false, emptyList())
        box.messages[m.serverId] = m
        m
    }
}
