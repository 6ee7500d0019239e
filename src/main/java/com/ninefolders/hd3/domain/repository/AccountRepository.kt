package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.entity.AccountEntity
import kotlinx.coroutines.flow.StateFlow

/** The accounts this installation holds. */
interface AccountRepository {
    val accounts: StateFlow<List<AccountEntity>>

    fun getAccount(id: Long): AccountEntity?
    fun getAccountIds(): Iterable<Long>
    fun hasAccount(): Boolean

    /**
     * Signs [emailAddress] in to the account server over [protocolType] ("eas", "imap", "gmail").
     * Returns the account to add (id 0, not stored yet); throws MessagingException: type
     * AUTHENTICATION_FAILED when the server refuses the sign-in, ACCOUNT_ALREADY_REGISTERED when the
     * address is already added.
     */
    suspend fun signIn(protocolType: String, emailAddress: String): AccountEntity

    /** Stores a signed-in account, gives it an id and starts its first sync. Throws type ACCOUNT_ALREADY_REGISTERED for a duplicate. */
    suspend fun addAccount(account: AccountEntity): AccountEntity

    suspend fun removeAccount(id: Long)
}
