package com.ninefolders.hd3.domain.entity

import com.ninefolders.hd3.domain.model.chat.ChatLastReadMessageId
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom

/** A chat room of an account as the local store keeps it. */
data class ChatRoomEntity(
    val id: Long,
    val accountId: Long,
    val serverId: String,
    val name: String,
    val chatMembers: List<ChatMemberOfRoom>,
    val chatMembersLastReadMessageIds: List<ChatLastReadMessageId>,
    val lastMessage: String = "",
    val lastMessageTime: Long = 0,
    val unreadCount: Int = 0,
    /** The server id of the last message the reader has read (0 for none). */
    val lastReadMessageId: Long = 0,
)
