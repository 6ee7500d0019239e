/*
 * Renders one lazy-list entry of the mail list: an optional section header, the conversation row,
 * and, when that conversation is the expanded one and holds more than one message, a child row for
 * each message. Shared screen state arrives as Compose State objects whose values are read inside
 * invoke, so a change to any of them recomposes the entry. Clicks and check toggles from both row
 * kinds pass through onClickWithSpecialKey with the view's key and this entry's index before
 * reaching MailListComponent. Opening a conversation or message runs in a coroutine on the
 * supplied scope, while check toggles run directly.
 */
package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.globalfocus.FocusObserver
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.screens.mail.list.component.DragConversationItemChildView
import so.rework.app.ui.screens.mail.list.component.DragConversationItemView
import so.rework.app.ui.screens.mail.list.component.SectionItem
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The content of one lazy list item (a section header, the conversation row and, when expanded, its
 * messages); the item's scope arrives as the invoke parameter.
 */
internal class MailListItemContent(
    private val conversation: ConversationViewData,
    private val component: MailListComponent,
    private val readingPane: ReadingPane,
    private val folderState: State<Folder>,
    private val accountState: State<Account>,
    private val useAiSummaryState: State<Boolean>,
    private val searchState: State<SearchState.MailSearchState?>,
    private val selectionState: State<MessagePane>,
    private val selectionCountState: State<Int>,
    private val checkModeState: State<ToggleState>,
    private val detailFocusedState: State<Boolean>,
    private val showExtractionState: State<AiExtractionConfig>,
    private val expandViewIdState: State<ConversationItemId?>,
    private val focusObserver: FocusObserver?,
    private val index: Int,
    private val focusManagerState: MutableState<FocusManager?>,
    private val scope: CoroutineScope,
    private val onSentOptions: () -> Unit = {},
) {
    // Draws the whole entry inside one full-width Column, so the header, the parent row and any
    // child rows form a single lazy-list item; the item scope parameter is not read in this body.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(Modifier.fillMaxWidth().wrapContentHeight()) {
            val section = conversation.sectionItem
            if (section != null) {
                // The header band is 32dp high and has canFocus = false, so focus traversal passes
                // over headers and lands only on rows.
                Box(
                    modifier = Modifier
                        .focusProperties { canFocus = false }
                        .background(RendaVanTheme.colorScheme.mainContentsBackground)
                        .height(32.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label is inset 72dp from the start and 24dp from the end and is
                    // vertically centred; its text comes from SectionItem.getSectionName for the
                    // section value.
                    Text(
                        modifier = Modifier
                            .padding(start = 72.dp, end = 24.dp)
                            .align(Alignment.CenterStart),
                        text = SectionItem.getSectionName(section),
                        style = RendaVanTheme.typography.labelMedium.copy(
                            color = RendaVanTheme.colorScheme.primaryText,
                            fontWeight = FontWeight(600),
                        ),
                    )

                    // Pinned to the bottom edge of the band, so the line separates the header from
                    // the row below it.
                    HorizontalDivider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomStart),
                    )
                }
            }

            // State values are read here in composition rather than inside callbacks, so the row
            // is drawn from one consistent snapshot and recomposes when any of them changes.
            val account = accountState.value
            val folder = folderState.value
            val useAiSummary = useAiSummaryState.value
            val search = searchState.value
            // A checked row always counts as selected. Otherwise it is selected only when the
            // detail pane shows a conversation with an equal id; MessagePane.List yields null,
            // which the row id never equals, so an unchecked row in list mode is unselected.
            val isCurrent = if (conversation.checked.isChecked()) {
                true
            } else {
                conversation.id == when (val result = selectionState.value) {
                    is MessagePane.Details -> result.conversation.id
                    MessagePane.List -> null
                }
            }
            val selectionCount = selectionCountState.value
            val checkState = checkModeState.value
            val detailFocused = detailFocusedState.value
            val showAi = component.showAi
            val showExtraction = showExtractionState.value.useExtraction
            val expandViewState = expandViewIdState.value
            // Both tests must hold. The expanded id is matched on conversationId only, and a
            // conversation with one message stays collapsed even when its id is stored as
            // expanded, so single-message threads never show child rows.
            val isExpand = expandViewState?.conversationId == conversation.id.conversationId
                    && conversation.messages.size > 1

            // Keyed on the State object, not its value, so the same lambda is kept across
            // recompositions; it reads folderState.value only when called and so still reports the
            // current folder after a folder change.
            val isCombinedAccount = remember(folderState) {
                {
                    folderState.value.isCombinedAccount()
                }
            }

            // Expanding stores this conversation's id and collapsing stores null; because one id
            // is held for the whole list, expanding this row collapses any other. Feedback is sent
            // under the conversation's rawId, which is also copied into the feedback's messageId.
            DragConversationItemView(
                modifier = Modifier,
                conversation = conversation,
                contextMenuReadStatus = component::isContextMenuReadStatus,
                isSelected = isCurrent,
                useAiSummary = useAiSummary,
                detailFocused = detailFocused,
                showAi = showAi,
                showExtractionAi = showExtraction,
                searchState = search,
                openViewer = component::openViewer,
                currentAccount = account,
                currentFolder = folder,
                readingPane = readingPane,
                onSelect = { conv, key ->
                    val currentlyFocusedId = focusObserver?.currentlyFocusedId
                    if (currentlyFocusedId == FocusedId.SearchBar) {
                        // When the search bar holds focus, it is forced to give it up before the
                        // click is handled, so the search field does not keep focus after a row is
                        // picked.
                        focusManagerState.value?.clearFocus(true)
                    }

                    onClickWithSpecialKey(key, component, index, conv) { vc ->
                        scope.launch {
                            // Opening is launched on the given scope, so the click callback
                            // returns without waiting for handleConversationClick to finish.
                            handleConversationClick(component, vc)
                        }
                    }
                },
                checkMode = checkState,
                onToggleCheck = { conv, key ->
                    onClickWithSpecialKey(key, component, index, conv) {
                        // Unlike opening, a check toggle goes straight to the component inside the
                        // same callback.
                        component.onToggleCheckState(it)
                    }
                },
                onContextMenuAction = { conv, action ->
                    // The Outbox row's send-again control is the list's sent-options control.
                    if (action.toolbarId == EmailToolbarId.SendAgain) onSentOptions() else component.onContextMenuAction(action, conv)
                },
                isExpanded = isExpand,
                selectionCount = selectionCount,
                onCheckSelected = component::checkIncludeSelectionSet,
                onExpandChange = {
                    component.onUpdateExpandViewId(if (it) conversation.id else null)
                },
                onSendFeedback = {
                    component.onSendFeedback(conversation.id.rawId, it.copy(messageId = conversation.id.rawId))
                },
                isShowAiMenu = { component.enableAiMenu(conversation) },
                isShowForceAiMenu = { component.enableAiForceMenu() },
                supportJunkReport = { component.supportJunkReport(conversation) },
                onSelectedAccounts = { component.onSelectedAccounts() },
                isMultiAccount = isCombinedAccount,
                getAccountColor = { component.getAccountColor(it) },
                isCombinedMessage = { component.isCombinedMessage() },
            )

            // The state is read again here; the test below is the same as the one that produced
            // isExpand, so child rows appear exactly when the parent row is drawn as expanded.
            val expandView = expandViewIdState.value
            // While this conversation is expanded, its messages are shown below it.
            if (expandView?.conversationId == conversation.id.conversationId && conversation.messages.size > 1) {
                // Each message gets its own Column and its own snapshot of the shared state, read
                // in composition just as for the parent row.
                conversation.messages.forEach { conv ->
                    Column(Modifier.fillMaxWidth().wrapContentHeight()) {
                        val account = accountState.value
                        val folder = folderState.value
                        val useAiSummary = useAiSummaryState.value
                        // Same selection rule as the parent, but applied to the message's own
                        // checked flag and id. A message can therefore show as selected when the
                        // detail pane holds that message, independently of its parent row.
                        val isCurrent = if (conv.checked.isChecked()) {
                            true
                        } else {
                            conv.id == when (val result = selectionState.value) {
                                is MessagePane.Details -> result.conversation.id
                                MessagePane.List -> null
                            }
                        }
                        val search = searchState.value
                        val showAi = component.showAi
                        val detailFocused = detailFocusedState.value
                        val showExtraction = showExtractionState.value.useExtraction
                        val selectionCount = selectionCountState.value
                        // Child rows send every context-menu action straight to the component,
                        // with no SendAgain check. The junk-report and AI-menu checks still use
                        // the parent conversation, while feedback uses the message's rawId.
                        // getSelectionCount reads the state when it is called, so it can differ
                        // from the selectionCount snapshot passed beside it.
                        DragConversationItemChildView(
                            readingPane = readingPane,
                            currentAccount = account,
                            currentFolder = folder,
                            conversation = conv,
                            isSelected = isCurrent,
                            openViewer = component::openViewer,
                            onSelect = { vc, key ->
                                onClickWithSpecialKey(key, component, index, vc) {
                                    // Child clicks are launched on the same scope but go to
                                    // handleChildConversationClick. Unlike parent clicks, they do
                                    // not clear search-bar focus first.
                                    scope.launch {
                                        handleChildConversationClick(component, it)
                                    }
                                }
                            },
                            searchState = search,
                            showAi = showAi,
                            detailFocused = detailFocused,
                            useAiSummary = useAiSummary,
                            showExtractionAi = showExtraction,
                            supportJunkReport = { component.supportJunkReport(conversation) },
                            isShowAiMenu = { component.enableAiMenu(conversation) },
                            isShowForceAiMenu = { component.enableAiForceMenu() },
                            onToggleCheck = { vc, key ->
                                onClickWithSpecialKey(key, component, index, vc) {
                                    // The toggle takes the same path as the parent's, and the
                                    // index passed along is the parent entry's index, not a
                                    // per-message position.
                                    component.onToggleCheckState(it)
                                }
                            },
                            onContextMenuAction = { vc, action ->
                                component.onContextMenuAction(action, vc)
                            },
                            onSendFeedback = {
                                component.onSendFeedback(conv.id.rawId, it.copy(messageId = conv.id.rawId))
                            },
                            selectionCount = selectionCount,
                            onCheckSelected = component::checkIncludeSelectionSet,
                            onSelectedAccounts = { component.onSelectedAccounts() },
                            getSelectionCount = { selectionCountState.value },
                            isCombinedMessage = { component.isCombinedMessage() },
                        )
                    }
                }
            }
        }
    }
}
