/*
 * Requests a sync of folderId for the account behind a personal contact folder's key, handing that
 * account's UI form to the component.
 */
package so.rework.app.ui.screens.contacts

import com.ninefolders.hd3.domain.mapper.toUiMapper
import so.rework.app.ui.model.contacts.PersonalContactFolder

class RequestSyncForFolder(
    private val folder: PersonalContactFolder,
    private val component: DefaultCompanyContactsPaneComponent,
    private val folderId: Long
) {
    suspend operator fun invoke() {
        val accountKey = folder.accountKey ?: return

        // The !! throws if no account matches the key, so no sync is requested then.
        val accountEntity = component.accountRepository.getAccount(accountKey)!!

        component.requestFolderSync(accountEntity.toUiMapper(), folderId)
    }
}
