package com.ninefolders.hd3.domain.model.eventbus

import com.ninefolders.hd3.domain.model.ScreenType

/** Events published on the in-process event bus. */
sealed class EventNotification {
    /** A toast for the pane of [type]. */
    data class ShowToastMessage(val message: String, val type: ScreenType) : EventNotification()

    /** The sync of a folder of [mailboxType] (e.g. contacts 66, calendar 65) failed. */
    data class SyncFailed(val mailboxType: Int, val accountId: Long = -1) : EventNotification()

    /** The "sync automatically" setting of [authority] (e.g. contacts) of an account changed. */
    data class UpdateSyncAutomatically(val accountId: Long, val authority: String, val sync: Boolean) : EventNotification()

    /** What a list must do after an action changed it. */
    enum class RefreshState { NONE, DELETE, EMPTY_TRASH, RELOAD }
}
