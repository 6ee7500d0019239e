package com.ninefolders.hd3.data.model

import com.ninefolders.hd3.domain.entity.ChatMemberEntity

/** A chat member whose fields are filled in after construction. */
class ChatMemberProxy : ChatMemberEntity {
    override var email: String = ""
    override var name: String? = null
    override var avatarUrl: String? = null

    override fun equals(other: Any?): Boolean =
        other is ChatMemberProxy && other.email == email && other.name == name && other.avatarUrl == avatarUrl

    override fun hashCode(): Int = email.hashCode()
}
