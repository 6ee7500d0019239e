/*
 * Defines the contract for the main app pane. The UI observes read-only state flows: dock items,
 * unread counts, the account and sync errors. It calls navigation methods that switch panes or
 * open a given outbox, event, chat or query. Menu bar and toast behaviour come through the parent
 * interfaces.
 */
package so.rework.app.ui.screens

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import com.ninefolders.hd3.domain.entity.ChatItemEntity
import com.ninefolders.hd3.domain.manager.SyncError
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.virtual.Account
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.data.manager.ErrorsManager
import so.rework.app.ui.model.EventId
import so.rework.app.ui.screens.base.AppPaneComponent
import so.rework.app.ui.screens.base.DockItem
import so.rework.app.ui.screens.base.ErrorDialogComponent
import so.rework.app.ui.screens.base.component.MenuBarComponent
import so.rework.app.ui.screens.base.component.ToastComponent
import so.rework.app.ui.screens.notices.NoticeComponent

interface AppMainPanePaneComponent : MenuBarComponent, ToastComponent {

    val dockItems: StateFlow<List<DockItem>>
    val mailUnreadCount: StateFlow<Int>
    val chatUnreadCount: StateFlow<Int>
    val errorsManager: ErrorsManager
    val showError: StateFlow<Boolean>
    val account: StateFlow<Account>
    val notifyError: StateFlow<List<SyncError>>
    val noticeComponent: NoticeComponent

    /**
     * A Decompose slot holds at most one child, so at most one error dialog is active at a time.
     */
    val errorDialogSlot: Value<ChildSlot<*, ErrorDialogComponent>>
    fun onShowErrorOk()
    fun onShowSettings()
    /**
     * Pane navigation stack: each entry is keyed by an AppPaneView configuration and resolves to
     * an AppPaneComponent.
     */
    val panelSlot: Value<ChildStack<AppPaneView, AppPaneComponent>>

    fun showPane(appPane: AppPane)

    suspend fun showOutbox(accountId: Long)

    suspend fun showEvent(argument: EventId)

    suspend fun showChat(argument: ChatItemEntity)

    suspend fun showOfficeOracle(queryStr: String)

    fun onShowErrorDialog()
}
