package so.rework.app.ui.screens.vault

import com.ninefolders.hd3.domain.model.OfficeVault
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.screens.base.AppPaneComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent

interface OfficeOraclePaneComponent: AppPaneComponent, UserActionDialogComponent {
    val query: StateFlow<String>
    val events: StateFlow<List<OfficeVault.Event>>
    val isRunning: StateFlow<Boolean>
    /**
     * Holds indices into events marking which entries are expanded, so they only match the current
     * list.
     */
    val expandChunks: StateFlow<Set<Int>>

    fun askQuestion(queryText: String)

    fun stopQuestion()

    fun expandOrCollapse(index: Int, expand: Boolean)

    fun showEmail(messageId: String)

    /**
     * Shows every source of an answer in a dialog, where each can be expanded and opened.
     */
    fun showSourceList(chunks: List<OfficeVault.Chunk>)
}
