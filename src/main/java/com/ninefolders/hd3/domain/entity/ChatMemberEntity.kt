package com.ninefolders.hd3.domain.entity

/** A person taking part in chat. */
interface ChatMemberEntity {
    val email: String
    val name: String?
    val avatarUrl: String?
}
