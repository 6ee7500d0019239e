package so.rework.app.ui.screens.contacts

import com.ninefolders.hd3.domain.model.eventbus.EventNotification

/**
 * Get events from EventBus.
 */
class WatchSyncFailed {

    /**
     * Every event completes without side effects, whatever its mailbox type.
     */
    suspend operator fun invoke(sync: EventNotification.SyncFailed) {
        // Neither mailbox type triggers any action here.
        if (sync.mailboxType == 66) {
        } else if (sync.mailboxType == 80) {
        }
    }

}
