package com.ninefolders.hd3.domain.model.virtual

import com.ninefolders.hd3.domain.model.VirtualMailbox

/** An account as the screens show it; [unifiedAccount] stands for all accounts together. */
data class Account(
    val id: Long,
    val emailAddress: String,
    val displayName: String,
    val protocolType: String,
    val accountColor: Int,
    val emailWithAlias: List<String> = listOf(emailAddress),
) {
    fun isGmail(): Boolean = protocolType == "gmail"
    fun isImap(): Boolean = protocolType == "imap"
    fun isCombinedAccount(): Boolean = VirtualMailbox.isCombinedAccountId(id)

    companion object {
        val unifiedAccount = Account(VirtualMailbox.COMBINED_ACCOUNT_ID, "", "", "", 0, emptyList())
    }
}

/** True when more than one real account is configured. */
fun List<Account>.isMultiAccount(): Boolean = count { !it.isCombinedAccount() } > 1

/** A mail address with an optional display name. */
data class Person(val name: String?, val emailAddress: String, val senderMark: Boolean = false) {
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: emailAddress
}
