package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.chat.ChatFile
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import kotlinx.coroutines.flow.Flow
import java.io.File

/** The chat members an account knows (from its rooms). */
interface ChatMemberRepository {
    fun findMember(accountId: Long, memberEmail: String): ChatMemberEntity?
}

/** The chat rooms and messages of the accounts, synced from the account server. */
interface ChatRepository : ChatMemberRepository {
    /** The account's rooms, the latest active first. */
    fun rooms(accountId: Long): Flow<List<ChatRoomEntity>>

    /** The messages of a room, oldest first. */
    fun messages(roomId: Long): Flow<List<ChatMessageItem>>

    /** Pulls the account's rooms and messages from the server. */
    suspend fun sync(accountId: Long)

    /**
     * Sends [html] (mentions written as <at id="N">Name</at>, N the place in [mentions]) to a room,
     * as an answer to [reply] and in the thread of [parentId] when given, with [files].
     */
    suspend fun send(roomId: Long, html: String, mentions: List<String>, reply: ChatReply?, parentId: String?, files: List<File>)

    /** Changes the text of a sent message of the reader's. */
    suspend fun edit(message: ChatMessageItem, html: String, mentions: List<String>)

    /** The room of the reader and [member] alone, opened on the server when there is none yet. */
    suspend fun directRoom(accountId: Long, member: ChatMemberEntity): ChatRoomEntity

    /** Sends a failed message again. */
    suspend fun resend(message: ChatMessageItem)

    /** Deletes a message: a failed one here, a sent one on the server too. */
    suspend fun delete(message: ChatMessageItem)

    /** Sets the reader's reaction to [input], or takes it away when it already is [input]. */
    suspend fun react(message: ChatMessageItem, input: ChatReactionInput)

    /** Marks the room read up to its latest message. */
    suspend fun markRead(roomId: Long)

    /** The bytes of a file of a message. */
    suspend fun readFile(file: ChatFile): ByteArray
}
