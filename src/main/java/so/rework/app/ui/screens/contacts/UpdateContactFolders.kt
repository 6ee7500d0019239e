package so.rework.app.ui.screens.contacts

import android.provider.ContactsContract
import com.ninefolders.hd3.domain.model.eventbus.EventNotification

/**
 * Updates the sync flag of personal contact folders.
 */
class UpdateContactFolders(
    private val component: DefaultCompanyContactsPaneComponent,
    private val updateSync: EventNotification.UpdateSyncAutomatically
) {

    /**
     * Applies the new contacts sync setting to the folders of the matching account.
     */
    suspend operator fun invoke() {
        val currentAccounts = component._personalContactFolders.value
        val updatedAccounts = currentAccounts.map { account ->
            val accountKey = account.accountKey
            // Only folders of the matching account change, and only for the contacts authority;
            // other authorities leave every folder untouched.
            if (accountKey != null && accountKey == updateSync.accountId && updateSync.authority == ContactsContract.AUTHORITY) {
                account.copy(sync = updateSync.sync)
            } else {
                account
            }
        }
        // A new list is emitted even when no folder matched.
        component._personalContactFolders.emit(updatedAccounts)
    }
}
