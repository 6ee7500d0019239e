package com.ninefolders.hd3.domain.model.virtual

import com.ninefolders.hd3.domain.model.VirtualMailbox

/**
 * A mail folder. [type] numbers: 0 user folder, 1 inbox, 3 drafts, 4 outbox, 5 sent, 6 trash,
 * 7 junk, 8 starred, 9 unread, 10 search results, 12 all inboxes, 13 archive, 29 category.
 * Virtual folders (starred, unread, all inboxes, search, and any folder of the combined account)
 * gather messages from other folders and have a virtual mailbox id.
 */
data class Folder(
    val id: Long,
    val accountId: Long,
    val serverId: String?,
    val name: String?,
    val type: Int,
    val parentId: Long = -1,
    val protocolType: String = "",
    val favorites: Int = 0,
    val inboxCategory: Int = 0,
    val unreadCount: Int = 0,
    val totalCount: Int = 0,
) {
    val isVirtualFolder: Boolean get() = VirtualMailbox.isVirtualMailboxId(id)
    val isInbox: Boolean get() = type == TYPE_INBOX || type == TYPE_ALL_INBOXES

    fun isType(type: Int): Boolean = this.type == type
    fun isGmail(): Boolean = protocolType == "gmail"
    fun isCombinedAccount(): Boolean = VirtualMailbox.isCombinedAccountId(accountId)
    fun isTrash(): Boolean = type == TYPE_TRASH
    fun isSpam(): Boolean = type == TYPE_JUNK
    fun isOutbox(): Boolean = type == TYPE_OUTBOX
    fun isDraft(): Boolean = type == TYPE_DRAFTS
    fun isSent(): Boolean = type == TYPE_SENT
    fun isArchive(): Boolean = type == TYPE_ARCHIVE
    fun isUnread(): Boolean = type == TYPE_UNREAD
    fun isStarred(): Boolean = type == TYPE_STARRED
    fun isSearch(): Boolean = type == TYPE_SEARCH

    /** Drafts that the server keeps in sync (not Gmail's, which live as labels). */
    fun isSyncableDrafts(): Boolean = isDraft() && !isGmail()

    /** A folder the server defines: it cannot be renamed, moved or deleted. */
    fun isSystemFolder(): Boolean = type in SYSTEM_TYPES

    /** Gmail's own labels (e.g. "[Gmail]/All Mail") that are not system folders by type. */
    fun isGmailSystemFolder(): Boolean = isGmail() && name.orEmpty().startsWith("[Gmail]")

    /** Messages may be imported into real folders that hold received or filed mail. */
    fun canImportMessages(): Boolean =
        !isVirtualFolder && !isCombinedAccount() && type != TYPE_OUTBOX && type != TYPE_DRAFTS && type != TYPE_CATEGORY

    companion object {
        const val TYPE_MAIL = 0
        const val TYPE_INBOX = 1
        const val TYPE_DRAFTS = 3
        const val TYPE_OUTBOX = 4
        const val TYPE_SENT = 5
        const val TYPE_TRASH = 6
        const val TYPE_JUNK = 7
        const val TYPE_STARRED = 8
        const val TYPE_UNREAD = 9
        const val TYPE_SEARCH = 10
        const val TYPE_ALL_INBOXES = 12
        const val TYPE_ARCHIVE = 13
        const val TYPE_CATEGORY = 29
        private val SYSTEM_TYPES = setOf(TYPE_INBOX, TYPE_DRAFTS, TYPE_OUTBOX, TYPE_SENT, TYPE_TRASH, TYPE_JUNK, TYPE_ARCHIVE)
    }
}

/** A folder as the drawer lists it: its account, depth and path. */
data class FolderView(
    val account: Account,
    val folder: Folder?,
    val treeLevel: Int,
    val favoriteChild: Boolean,
    val fullPath: String,
)

/** A system folder role of an account (sent, trash, junk, archive) and the folder that has it. */
data class SystemFolder(val type: Int, val folderId: Long, val displayName: String?)

/** A category (label) of an account. */
data class Category(val id: Long, val accountId: Long, val name: String, val color: Int)
