package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError

/** One failed sync of an account: what kind of failure, with the server's message. */
data class SyncError(
    val accountId: Long,
    val emailAddress: String,
    val type: NotifySyncError,
    val message: String?,
    val time: Long = System.currentTimeMillis()
)
