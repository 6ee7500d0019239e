package so.rework.app.data.controller

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.conversation_moved
import com.ninefolders.hd3.data.interactor.message.action.MoveMessageInteractor
import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.model.MessageActionOption
import com.ninefolders.hd3.domain.model.MessageGroupOption
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.repository.ConversationRepository
import org.jetbrains.compose.resources.getString
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.selection.ConversationSelectionSet
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.mail.MailStateStore

class EmailActionController(
    private val selectionSet: ConversationSelectionSet,
    private val confirmDialogComponent: UserActionDialogComponent,
    private val progressBehaviorComponent: ProgressBehaviorComponent,
    private val isSearchMode: () -> Boolean,
    private val screenType: ScreenType,
    private val isConversation: Boolean,
    private val stateStore: MailStateStore?,
    private val messageStateStore: DeleteEmailStateStore?,
    private val aiStateStore: AiStateStore?,
    private val onClearSelection: (() -> Unit)?,
    private val conversationRepository: ConversationRepository = ServiceLocator.conversationRepository,
) {
    private suspend fun isShowConfirm(messageIds: List<ConversationItemId>): Boolean {
        return conversationRepository.isShowConfirm(messageIds)
    }

    // In conversation mode, the action only counts as single when it touches a child item.
    private fun isSingleAction(messageIds: List<ConversationItemId>): Boolean {
        return if (isConversation) {
            messageIds.any { it.itemType == ConversationItemType.Child }
        } else {
            // Outside conversation mode, every action counts as single.
            true
        }
    }

    /**
     * Move to folder for one or multiple messages
     */
    suspend fun moveToSelectedMessages(currentFolderId: Long, targetFolder: Folder, conversationViewData: ConversationViewData?) {
        val messageIds = if (conversationViewData != null) {
            listOf(conversationViewData.id)
        } else {
            // An empty selection returns before anything is moved or any toast is shown.
            collectionMessageIds().ifEmpty {
                return
            }
        }

        // Only a move driven by the selection clears it afterwards. Moving the one item passed in
        // as conversationViewData leaves the selection as it was.
        moveToMessages(currentFolderId, targetFolder, messageIds, conversationViewData == null)
    }

    suspend fun moveToMessages(
        currentFolderId: Long,
        targetFolder: Folder,
        messageIds: List<ConversationItemId>,
        clearSelection: Boolean
    ) {
        // An empty list returns before the interactor runs, so no toast appears and the selection
        // is not cleared.
        if (messageIds.isEmpty()) return

        var isSingleAction = isSingleAction(messageIds)

        val singleAction = isSingleAction
        val interactor = MoveMessageInteractor(ServiceLocator)
        // A single action sends no group policy. Otherwise the group option carries
        // currentFolderId, so the whole conversation is moved out of the folder being viewed.
        interactor(
            itemIds = messageIds.map { it.rawId },
            targetFolderId = targetFolder.id,
            option = MessageActionOption(
                policy =
                    if (singleAction) null
                    else MessageGroupOption(
                        isChecked = false,
                        isHiddenFromRecord = false,
                        renameConversation = false,
                        folderId = currentFolderId
                    ),
                folderId = currentFolderId,
                turnOffMute = false,
                moveToFolder = true
            )
        )

        val toastMessage = Res.string.conversation_moved
        val folderName = targetFolder.name.orEmpty()
        // The count in the toast is the number of ids passed in, e.g. 3 ids give 3. A folder with
        // a null name shows an empty name.
        val toastLabel = getString(toastMessage, messageIds.size, folderName)
        undoToastMessage(toastLabel, null)

        // Selection is cleared only after the move and the toast, so a failed move leaves it in
        // place.
        if (clearSelection) {
            onClearSelection?.invoke()
        }
    }

    companion object {
        fun single(
            isSearchMode: () -> Boolean,
            confirmDialogComponent: UserActionDialogComponent,
            progressBehaviorComponent: ProgressBehaviorComponent,
            isConversation: Boolean,
            stateStore: MailStateStore?,
            aiStateStore: AiStateStore?,
            messageStateStore: DeleteEmailStateStore?,
            screenType: ScreenType,
            onClearSelection: (() -> Unit)?
        ): EmailActionController {
            // Each controller built here starts with its own new, empty selection set.
            val set = ConversationSelectionSet()
            return EmailActionController(
                selectionSet = set,
                confirmDialogComponent = confirmDialogComponent,
                progressBehaviorComponent = progressBehaviorComponent,
                isSearchMode = isSearchMode,
                screenType = screenType,
                isConversation = isConversation,
                stateStore = stateStore,
                messageStateStore = messageStateStore,
                aiStateStore = aiStateStore,
                onClearSelection = onClearSelection
            )
        }
    }
}
