/*
 * Registers mail accounts against the account server and the local store. signIn trims the
 * address, rejects one already present (ignoring case) and builds an unsaved entity from the
 * server's answer. addAccount checks for a duplicate again, inserts the entity, and hands the
 * stored copy to the onAccountAdded callback. The account list is the store's StateFlow, so every
 * lookup here reads whatever the store last published. The AI preference is written only by an add
 * that finds it still unset.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import so.rework.stub.server.AccountServer

class AccountRepositoryImpl(
    private val store: LocalStore,
    private val server: AccountServer,
    private val preferences: PreferenceRepository,
    private val onAccountAdded: (AccountEntity) -> Unit,
) : AccountRepository {
    /**
     * Delegates to the store's flow instead of copying it, so collectors also see inserts and
     * deletes made directly on the store.
     */
    override val accounts: StateFlow<List<AccountEntity>> get() = store.accounts

    override fun getAccount(id: Long): AccountEntity? = store.accounts.value.firstOrNull { it.id == id }
    override fun getAccountIds(): Iterable<Long> = store.accounts.value.map { it.id }
    override fun hasAccount(): Boolean = store.accounts.value.isNotEmpty()

    private fun checkNotAdded(emailAddress: String) {
        if (store.accounts.value.any { it.emailAddress.equals(emailAddress, ignoreCase = true) }) {
            throw MessagingException(MessagingException.ACCOUNT_ALREADY_REGISTERED, "$emailAddress is already added", emailAddress)
        }
    }

    override suspend fun signIn(protocolType: String, emailAddress: String): AccountEntity = withContext(Dispatchers.IO) {
        val address = emailAddress.trim()
        checkNotAdded(address)
        val remote = server.signIn(protocolType, address)
        // The colour depends on how many accounts exist now: with 7 accounts, 7 % 5 = 2 picks the
        // third entry, so colours repeat every five accounts.
        AccountEntity(
            id = 0,
            emailAddress = remote.email,
            displayName = remote.name,
            protocolType = remote.protocol,
            deviceId = preferences.deviceId,
            accountColor = ACCOUNT_COLORS[store.accounts.value.size % ACCOUNT_COLORS.size],
        )
    }

    /**
     * The duplicate check runs again here because the store may have changed since signIn, and a
     * caller can pass an entity that never went through signIn.
     */
    override suspend fun addAccount(account: AccountEntity): AccountEntity {
        val stored = withContext(Dispatchers.IO) {
            checkNotAdded(account.emailAddress)
            store.insertAccount(account)
        }
        // The mail AI features follow what the first account's workspace provisions, until set.
        if (preferences.getUseAi() == null) {
            // A failing provision call yields false instead of an exception, so a server error
            // stores the feature as off rather than failing the add.
            preferences.setUseAi(withContext(Dispatchers.IO) { runCatching { server.provision(stored.emailAddress).enableSignatureAi }.getOrDefault(false) })
        }
        // The callback gets the entity the store returned, not the argument, after the insert has
        // finished.
        onAccountAdded(stored)
        return stored
    }

    override suspend fun removeAccount(id: Long) = withContext(Dispatchers.IO) { store.deleteAccount(id) }

    companion object {
        private val ACCOUNT_COLORS = intArrayOf(0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFF4511E.toInt(), 0xFF8E24AA.toInt(), 0xFF00897B.toInt())
    }
}
