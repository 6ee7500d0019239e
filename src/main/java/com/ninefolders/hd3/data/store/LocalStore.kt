/*
 * Keeps accounts and mail as StateFlows that readers observe or snapshot, and gives server objects
 * stable local ids. Accounts are loaded from their JSON file at construction and rewritten in full
 * on each insert or delete, while mail starts empty on every run. Changes go through synchronized
 * methods that replace a flow's value with a new immutable object, so a reader holding an earlier
 * snapshot keeps a consistent view.
 */
package com.ninefolders.hd3.data.store

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.CategoryEntity
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/** The mail sync has pulled: folders, messages and categories by local id. */
data class MailData(
    val folders: Map<Long, Folder> = emptyMap(),
    val messages: Map<Long, MessageEntity> = emptyMap(),
    val categories: Map<Long, CategoryEntity> = emptyMap(),
)

/**
 * The program's in-process store. Accounts are kept in accounts.json under [dataDir], the local ids
 * of server objects in local-ids.json; the mail that sync pulls from the account server is held in memory.
 */
class LocalStore(val dataDir: File) {
    private val accountsFile = JsonFile(File(dataDir, "accounts.json"))

    /**
     * Initialized after accountsFile because properties initialize in declaration order and
     * loadAccounts reads that file.
     */
    private val _accounts = MutableStateFlow(loadAccounts())
    val accounts: StateFlow<List<AccountEntity>> = _accounts.asStateFlow()

    private fun loadAccounts(): List<AccountEntity> = accountsFile.read { root ->
        val list = root.optJSONArray("accounts") ?: JSONArray()
        (0 until list.length()).map { list.getJSONObject(it) }.map {
            // id, emailAddress and protocolType are read with get*, so an entry lacking one throws
            // and construction fails. The other fields use opt defaults, with syncAutomatically
            // defaulting to true.
            AccountEntity(
                id = it.getLong("id"),
                emailAddress = it.getString("emailAddress"),
                displayName = it.optString("displayName"),
                protocolType = it.getString("protocolType"),
                deviceId = it.optString("deviceId"),
                accountColor = it.optInt("accountColor"),
                isCompliance = it.optBoolean("isCompliance"),
                syncAutomatically = it.optBoolean("syncAutomatically", true),
            )
        }
    }

    private fun saveAccounts(list: List<AccountEntity>) = accountsFile.write { root ->
        root.put("accounts", JSONArray(list.map {
            JSONObject().put("id", it.id).put("emailAddress", it.emailAddress).put("displayName", it.displayName)
                .put("protocolType", it.protocolType).put("deviceId", it.deviceId).put("accountColor", it.accountColor)
                .put("isCompliance", it.isCompliance).put("syncAutomatically", it.syncAutomatically)
        }))
    }

    @Synchronized
    fun insertAccount(account: AccountEntity): AccountEntity {
        // The new id is one above the largest current id, or 1 when there are none, and the passed
        // account's id is ignored; e.g. ids 1 and 4 give 5.
        val stored = account.copy(id = (_accounts.value.maxOfOrNull { it.id } ?: 0L) + 1)
        _accounts.update { it + stored }
        saveAccounts(_accounts.value)
        return stored
    }

    @Synchronized
    fun deleteAccount(id: Long) {
        _accounts.update { list -> list.filterNot { it.id == id } }
        saveAccounts(_accounts.value)
        // Also drops the account's folders, messages and categories from mail.
        updateMail { d ->
            MailData(d.folders.filterValues { it.accountId != id }, d.messages.filterValues { it.accountKey != id },
                d.categories.filterValues { it.accountId != id })
        }
    }

    private val _mail = MutableStateFlow(MailData())
    val mail: StateFlow<MailData> = _mail.asStateFlow()
    private val localIdsFile = JsonFile(File(dataDir, "local-ids.json"))
    /**
     * Keys are kind:accountId:serverId; loaded once, then extended by localId.
     */
    private val localIds = localIdsFile.read { root -> root.keySet().associateWith { root.getLong(it) } }.toMutableMap()
    /**
     * Starts one past the highest stored id, so ids from earlier runs are not handed out again.
     */
    private val nextId = AtomicLong((localIds.values.maxOrNull() ?: 0L) + 1)

    /** The local id of the server object [serverId] of [kind] in [accountId]; the same id each time, across starts. */
    @Synchronized
    fun localId(kind: String, accountId: Long, serverId: String): Long =
        localIds.getOrPut("$kind:$accountId:$serverId") { nextId.getAndIncrement().also { localIdsFile.put("$kind:$accountId:$serverId", it) } }

    @Synchronized
    fun updateMail(block: (MailData) -> MailData) {
        // block runs under the store's lock, so concurrent updates apply one after another.
        _mail.value = block(_mail.value)
    }

    @Synchronized
    fun updateMessages(ids: Collection<Long>, block: (MessageEntity) -> MessageEntity?) = updateMail { data ->
        val messages = data.messages.toMutableMap()
        // Ids not present are skipped; when block returns null the message is removed.
        ids.forEach { id -> messages[id]?.let { m -> block(m)?.let { messages[id] = it } ?: messages.remove(id) } }
        data.copy(messages = messages)
    }
}
