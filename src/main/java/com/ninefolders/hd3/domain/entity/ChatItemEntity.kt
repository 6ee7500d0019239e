package com.ninefolders.hd3.domain.entity

/** Points at one chat room (and optionally one message in it) of an account. */
data class ChatItemEntity(val accountId: Long, val roomId: String, val messageId: String? = null)
