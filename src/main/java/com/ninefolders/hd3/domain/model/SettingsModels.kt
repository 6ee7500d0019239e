package com.ninefolders.hd3.domain.model

/** What the mail list selects after the open message leaves it (moved or deleted). */
enum class SelectionBehavior { OpenNext, OpenPrevious, ReturnToList }

/**
 * One account's settings: automatic sync per kind, how often mail syncs ([syncFrequency] minutes,
 * 0 for manual), Gmail's inbox categories ([inboxCategoryOptions] bits: social 4, promotions 8,
 * updates 0x10, forums 0x20) and the folders chosen as system folders (folder type to folder id).
 */
data class AccountSettings(
    val emailSyncAutomatically: Boolean = true,
    val calendarSyncAutomatically: Boolean = true,
    val contactSyncAutomatically: Boolean = true,
    val syncFrequency: Int = 15,
    val useInboxCategories: Boolean = false,
    val inboxCategoryOptions: Int = 0,
    val systemFolders: Map<Int, Long> = emptyMap(),
)
