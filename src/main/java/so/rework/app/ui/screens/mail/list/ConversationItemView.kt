package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.SpecialKey
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.globalfocus.FocusObserver

/** A row's star toggle: the conversation and whether it is starred now. */
data class StarToggle(val id: ConversationItemId, val isStarred: Boolean)

/** A row's read toggle: the message and whether it is read now. */
data class ReadToggle(val messageId: Long, val isSeen: Boolean)

/**
 * One item of the conversation list: MailListItemContent over the list's current values. The row
 * and its menus act through [component]; the callbacks are the list's handlers for the row's
 * quick actions.
 */
@Composable
fun LazyItemScope.ConversationItemView(
    item: ConversationViewData,
    component: MailListComponent,
    viewMode: ReadingPane,
    folder: Folder,
    account: Account,
    useAiSummary: Boolean,
    searchState: SearchState?,
    selection: MessagePane,
    selectionCount: Int,
    isMultiSelection: ToggleState,
    isDetailFocused: Boolean,
    showExtraction: AiExtractionConfig,
    expandedId: ConversationItemId?,
    focusObserver: FocusObserver?,
    index: Int,
    onClicked: (SpecialKey?, ConversationViewData) -> Unit,
    onSentOptions: () -> Unit,
    onFlagMenu: () -> Unit,
    onDelete: () -> Unit,
    onStar: (StarToggle) -> Unit,
    onEmbeddedClicked: () -> Unit,
    onAttachmentClicked: (ConversationViewData, Any?) -> Unit,
    onActiveClicked: (ConversationViewData) -> Unit,
    onShowMeetingDialog: (Long, Any?) -> Unit,
    onMarkAsRead: (ReadToggle) -> Unit,
    manageCategory: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val focusManagerState = remember { mutableStateOf<FocusManager?>(focusManager) }
    focusManagerState.value = focusManager
    MailListItemContent(
        conversation = item,
        component = component,
        readingPane = viewMode,
        folderState = rememberUpdatedState(folder),
        accountState = rememberUpdatedState(account),
        useAiSummaryState = rememberUpdatedState(useAiSummary),
        searchState = rememberUpdatedState(searchState as? SearchState.MailSearchState),
        selectionState = rememberUpdatedState(selection),
        selectionCountState = rememberUpdatedState(selectionCount),
        checkModeState = rememberUpdatedState(isMultiSelection),
        detailFocusedState = rememberUpdatedState(isDetailFocused),
        showExtractionState = rememberUpdatedState(showExtraction),
        expandViewIdState = rememberUpdatedState(expandedId),
        focusObserver = focusObserver,
        index = index,
        focusManagerState = focusManagerState,
        scope = rememberCoroutineScope(),
        onSentOptions = onSentOptions,
    ).invoke(this)
}

/** A click on a thread (or single message) row opens it in the detail slot. */
internal suspend fun handleConversationClick(component: MailListComponent, item: ConversationViewData) {
    selectConversationRow(component, item)
}

/** A click on a message of an expanded thread opens that message. */
internal suspend fun handleChildConversationClick(component: MailListComponent, item: ConversationViewData) {
    selectConversationEntry(component, item)
}
