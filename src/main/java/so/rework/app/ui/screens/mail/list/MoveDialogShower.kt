/*
 * Opens the owner's move dialog under a localized move_to title and passes the account, folder,
 * item ids, clear-selection flag and current folder id through unchanged.
 */
package so.rework.app.ui.screens.mail.list

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.move_to
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import org.jetbrains.compose.resources.getString

internal class MoveDialogShower(
    private val owner: DefaultMailListComponent,
    private val account: Account,
    private val folder: Folder,
    private val ids: List<ConversationItemId>,
    private val clearSelection: Boolean,
    private val currentFolderId: Long,
) {
    suspend operator fun invoke() {
        // getString is a suspend call that loads the title from resources, so invoke must be
        // called from a coroutine.
        owner.moveDialogComponent.showMove(getString(Res.string.move_to), account, folder, ids, clearSelection, currentFolderId)
    }
}
