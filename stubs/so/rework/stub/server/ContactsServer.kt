/*
 * Stand-in for the contacts side of the remote account server: each account's personal contact
 * folders, the company's shared (customer) contacts with their labels, favourites and trash, and
 * the organization directory. It runs in-process, reads the account data folder (the one
 * AccountServer reads) and keeps the changes the program sends in memory for the run.
 *
 * Data folder layout, next to AccountServer's files:
 *   accounts.json                  the accounts this server knows (AccountServer's file)
 *   <email>/contacts.json          {"folders": [{"id", "name"}],
 *                                   "contacts": [{"id", "folder", "name", "emails": [..], "company"?,
 *                                                 "department"?, "jobTitle"?, "photo"?: file name in <email>/}]}
 *   customer-contacts.json         {"labels": [{"id": number > 0, "name", "color": "#RRGGBB"}],
 *                                   "editors": [emails]? (who may change shared contacts; absent: everyone),
 *                                   "contacts": [{"id", "name", "emails": [..], "phones"?: [..], "company"?,
 *                                                 "department"?, "jobTitle"?, "photoUrl"?, "labels"?: [ids],
 *                                                 "deleted"?: bool, "recent"?: bool}]}
 *   organization.json              {"departments": [{"id", "name", "parent"?}],
 *                                   "members": [{"id", "name", "email", "department", "jobTitle"?}]}
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ContactsServer(private val dataDir: File?) {
    data class ServerContactFolder(val id: String, val name: String)
    data class ServerPerson(
        val id: String, val folderId: String, val name: String?, val emails: List<String>,
        val company: String?, val department: String?, val jobTitle: String?, val photo: ByteArray?,
    )
    data class ServerLabel(val id: Long, val name: String, val color: Int)
    data class ServerCustomerContact(
        val id: String, val name: String?, val emails: List<String>, val phones: List<String>,
        val company: String?, val department: String?, val jobTitle: String?, val photoUrl: String?,
        val labels: List<Long>, val deleted: Boolean, val recent: Boolean,
    )
    data class ServerDepartment(val id: String, val name: String, val parentId: String?)
    data class ServerMember(val id: String, val name: String, val email: String, val departmentId: String, val jobTitle: String?)

    /** Which customer contacts a page request asks for; [labelId] 0 means "no label". */
    data class CustomerQuery(val trash: Boolean = false, val favorites: Boolean = false, val labelId: Long? = null, val text: String? = null)
    data class Page(val items: List<ServerCustomerContact>, val total: Int)

    enum class SaveMode { New, Merge, Replace }

    private val accounts: Set<String>
    private val folders = HashMap<String, MutableList<ServerContactFolder>>()
    private val people = HashMap<String, MutableList<ServerPerson>>()
    private val labels = mutableListOf<ServerLabel>()
    private val customers = mutableListOf<ServerCustomerContact>()
    private val editors: Set<String>?
    private val favorites = HashMap<String, MutableSet<String>>()
    private val departments = mutableListOf<ServerDepartment>()
    private val members = mutableListOf<ServerMember>()
    private var nextId = 1

    /** Every request, in order, as "<operation> <email>". */
    val requests = mutableListOf<String>()

    init {
        val dir = dataDir
        accounts = readArray(dir?.let { File(it, "accounts.json") }).map { it.getString("email").lowercase() }.toSet()
        for (email in accounts) {
            val accountDir = File(dir, email)
            val root = readObject(File(accountDir, "contacts.json"))
            folders[email] = root.arr("folders").map { ServerContactFolder(it.getString("id"), it.getString("name")) }.toMutableList()
            people[email] = root.arr("contacts").map { o ->
                ServerPerson(
                    o.getString("id"), o.getString("folder"), o.str("name"), o.strings("emails"),
                    o.str("company"), o.str("department"), o.str("jobTitle"),
                    o.str("photo")?.let { File(accountDir, it) }?.takeIf { it.isFile }?.readBytes(),
                )
            }.toMutableList()
        }
        val shared = readObject(dir?.let { File(it, "customer-contacts.json") })
        shared.arr("labels").mapTo(labels) {
            ServerLabel(it.getLong("id"), it.getString("name"), it.optString("color", "#808080").removePrefix("#").toLong(16).toInt() or 0xFF000000.toInt())
        }
        editors = if (shared.has("editors")) shared.strings("editors").map { it.lowercase() }.toSet() else null
        shared.arr("contacts").mapTo(customers) { o ->
            ServerCustomerContact(
                o.getString("id"), o.str("name"), o.strings("emails"), o.strings("phones"), o.str("company"),
                o.str("department"), o.str("jobTitle"), o.str("photoUrl"),
                o.optJSONArray("labels")?.let { a -> (0 until a.length()).map { a.getLong(it) } }.orEmpty(),
                o.optBoolean("deleted"), o.optBoolean("recent"),
            )
        }
        val org = readObject(dir?.let { File(it, "organization.json") })
        org.arr("departments").mapTo(departments) { ServerDepartment(it.getString("id"), it.getString("name"), it.str("parent")) }
        org.arr("members").mapTo(members) {
            ServerMember(it.getString("id"), it.getString("name"), it.getString("email"), it.getString("department"), it.str("jobTitle"))
        }
    }

    private fun readObject(file: File?) = if (file != null && file.isFile) JSONObject(file.readText()) else JSONObject()
    private fun readArray(file: File?) = if (file != null && file.isFile) JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else emptyList()
    private fun JSONObject.arr(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    private fun JSONObject.str(key: String) = optString(key).takeIf { has(key) && it.isNotEmpty() }
    private fun JSONObject.strings(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

    @Synchronized
    private fun <T> request(op: String, email: String, block: (String) -> T): T {
        val key = email.lowercase()
        requests += "$op $key"
        if (key !in accounts) throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "Unknown account $email", email)
        return block(key)
    }

    private fun customer(id: String): Int = customers.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        ?: throw MessagingException(MessagingException.NOT_FOUND, "No contact $id", id)

    private fun checkEditor(email: String) {
        if (editors != null && email !in editors) throw MessagingException(MessagingException.UNAUTHORIZED, "$email may not change shared contacts", email)
    }

    // Personal contacts of an account.

    fun contactFolders(email: String): List<ServerContactFolder> = request("contactFolders", email) { folders[it].orEmpty().toList() }

    fun contacts(email: String, folderId: String): List<ServerPerson> = request("contacts", email) { key ->
        if (folders[key].orEmpty().none { it.id == folderId }) throw MessagingException(MessagingException.NOT_FOUND, "No folder $folderId", folderId)
        people[key].orEmpty().filter { it.folderId == folderId }
    }

    fun createContact(email: String, folderId: String, name: String?, emailAddress: String?, company: String?): ServerPerson = request("createContact", email) { key ->
        if (folders[key].orEmpty().none { it.id == folderId }) throw MessagingException(MessagingException.NOT_FOUND, "No folder $folderId", folderId)
        ServerPerson("p${nextId++}", folderId, name, listOfNotNull(emailAddress), company, null, null, null).also { people.getValue(key) += it }
    }

    fun deleteContacts(email: String, ids: Collection<String>) = request("deleteContacts", email) { key ->
        val list = people.getValue(key)
        ids.forEach { id -> if (list.none { it.id == id }) throw MessagingException(MessagingException.NOT_FOUND, "No contact $id", id) }
        list.removeAll { it.id in ids }
    }

    // Shared (customer) contacts of the company.

    fun labels(email: String): List<ServerLabel> = request("labels", email) { labels.toList() }

    fun isEditor(email: String): Boolean = request("isEditor", email) { editors == null || it in editors }

    private fun matches(key: String, c: ServerCustomerContact, q: CustomerQuery): Boolean {
        if (c.deleted != q.trash) return false
        if (q.favorites && c.id !in favorites[key].orEmpty()) return false
        if (q.labelId != null && (if (q.labelId == 0L) c.labels.isNotEmpty() else q.labelId !in c.labels)) return false
        val text = q.text?.trim()?.lowercase()
        if (!text.isNullOrEmpty()) {
            val fields = listOfNotNull(c.name, c.company, c.department) + c.emails
            if (fields.none { it.lowercase().contains(text) }) return false
        }
        return true
    }

    /** One page of the customer contacts [query] selects, sorted by name. */
    fun customerContacts(email: String, query: CustomerQuery, offset: Int, limit: Int): Page = request("customerContacts", email) { key ->
        if (offset < 0 || limit <= 0) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "Bad page $offset/$limit")
        val all = customers.filter { matches(key, it, query) }.sortedBy { (it.name ?: it.emails.firstOrNull() ?: "").lowercase() }
        Page(all.drop(offset).take(limit), all.size)
    }

    fun customerCount(email: String, query: CustomerQuery): Int = request("customerCount", email) { key -> customers.count { matches(key, it, query) } }

    fun customerContact(email: String, id: String): ServerCustomerContact = request("customerContact", email) { customers[customer(id)] }

    fun favorites(email: String): Set<String> = request("favorites", email) { favorites[it].orEmpty().toSet() }

    fun setFavorite(email: String, ids: Collection<String>, favorite: Boolean) = request("setFavorite", email) { key ->
        ids.forEach { customer(it) }
        val set = favorites.getOrPut(key) { mutableSetOf() }
        if (favorite) set += ids else set -= ids.toSet()
    }

    /** Moves contacts to the trash; contacts already there are deleted for good. */
    fun deleteCustomers(email: String, ids: Collection<String>) = request("deleteCustomers", email) { key ->
        checkEditor(key)
        val indexes = ids.map { customer(it) }
        val gone = indexes.map { customers[it] }.filter { it.deleted }.map { it.id }.toSet()
        indexes.forEach { i -> customers[i] = customers[i].copy(deleted = true) }
        customers.removeAll { it.id in gone }
    }

    fun restoreCustomers(email: String, ids: Collection<String>) = request("restoreCustomers", email) { key ->
        checkEditor(key)
        ids.map { customer(it) }.forEach { i -> customers[i] = customers[i].copy(deleted = false) }
    }

    fun emptyTrash(email: String) = request("emptyTrash", email) { key ->
        checkEditor(key)
        customers.removeAll { it.deleted }
    }

    /** Contacts not in the trash that share the name or an address with the one being saved. */
    fun findDuplicates(email: String, name: String?, emails: List<String>): List<ServerCustomerContact> = request("findDuplicates", email) {
        val wanted = emails.map { it.lowercase() }.toSet()
        customers.filter { c ->
            !c.deleted && ((name != null && name.isNotBlank() && c.name.equals(name.trim(), ignoreCase = true)) || c.emails.any { it.lowercase() in wanted })
        }
    }

    /** Saves [contact] as a new shared contact, or merges it into / replaces the contact [targetId]. */
    fun saveCustomer(email: String, contact: ServerCustomerContact, mode: SaveMode, targetId: String? = null): ServerCustomerContact = request("saveCustomer", email) { key ->
        checkEditor(key)
        when (mode) {
            SaveMode.New -> contact.copy(id = "c${nextId++}", deleted = false, recent = true).also { customers += it }
            SaveMode.Replace -> {
                val i = customer(targetId ?: throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "No contact to replace"))
                contact.copy(id = customers[i].id, deleted = false, recent = true).also { customers[i] = it }
            }
            SaveMode.Merge -> {
                val i = customer(targetId ?: throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "No contact to merge"))
                val old = customers[i]
                old.copy(
                    name = old.name ?: contact.name, emails = (old.emails + contact.emails).distinctBy { it.lowercase() },
                    phones = (old.phones + contact.phones).distinct(), company = old.company ?: contact.company,
                    department = old.department ?: contact.department, jobTitle = old.jobTitle ?: contact.jobTitle,
                    photoUrl = old.photoUrl ?: contact.photoUrl, labels = (old.labels + contact.labels).distinct(), recent = true,
                ).also { customers[i] = it }
            }
        }
    }

    // Organization directory.

    fun departments(email: String): List<ServerDepartment> = request("departments", email) { departments.toList() }

    fun members(email: String): List<ServerMember> = request("members", email) { members.toList() }
}
