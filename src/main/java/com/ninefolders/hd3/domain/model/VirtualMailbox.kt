package com.ninefolders.hd3.domain.model

/**
 * Ids of virtual mailboxes: a mailbox that gathers one folder type across accounts has the id
 * (accountId shl 32) + type, where accountId is [COMBINED_ACCOUNT_ID] for all accounts together.
 */
object VirtualMailbox {
    const val COMBINED_ACCOUNT_ID = 268435456L

    fun getVirtualMailboxId(accountId: Long, type: Int): Long = (accountId shl 32) + type

    fun isVirtualMailboxId(mailboxId: Long): Boolean = mailboxId ushr 32 != 0L

    fun getAccountId(mailboxId: Long): Long = mailboxId ushr 32

    fun getType(mailboxId: Long): Int = (mailboxId and 0xffffffffL).toInt()

    fun isCombinedAccountId(accountId: Long): Boolean = accountId == COMBINED_ACCOUNT_ID
}
