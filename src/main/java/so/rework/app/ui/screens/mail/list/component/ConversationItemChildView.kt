/*
 * Renders one child row of an expanded conversation in the mail list, wrapped for drag and drop
 * and followed by an AI progress bar while a summary loads. DragConversationItemChildView derives
 * the summary loading state, builds the drag payload and its placeholder, and passes everything on
 * to ConversationItemChildView. That row keeps its own local state: a hover flag, the modifier key
 * recorded at the latest press, and the position of an open context menu, which a secondary press
 * sets and dismissal clears. Clicks, checkbox toggles, double clicks and menu actions leave
 * through the callbacks, and the reading pane setting picks one of three item layouts.
 */
package so.rework.app.ui.screens.mail.list.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.me
import app.rendavan.desktop.desktop.generated.resources.no_preview

import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.MessageType
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.rework.foundation.model.ai.AiFeedBack
import com.rework.foundation.model.ai.AiLoading

import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.onDoubleClick
import so.rework.app.extension.toSnippet
import so.rework.app.extension.toSubject
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.contextmenu.MailContextMenuItems
import so.rework.app.ui.components.contextmenu.OxShowPopup
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.DragTarget
import so.rework.app.ui.dropdrop.MimeType
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.SpecialKey
import so.rework.app.ui.model.store.isLoading
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemHorizontal
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemNoSplit
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemVertical
import so.rework.app.ui.screens.mail.list.component.item.ConversationType
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Time in milliseconds of the last secondary press that opened a context menu. It is top-level, so
 * every row shares one throttle rather than each row keeping its own.
 */
private var lastCheck: Long = 0L
/**
 * The gap since lastCheck must be strictly greater than this. With lastCheck at 1000, a press at
 * 1015 is ignored and a press at 1021 opens the menu.
 */
private const val MIN_TIME_BETWEEN_POPUPS_IN_MS = 20

/**
 * Displays a draggable child item of a conversation, with an AI progress bar below it while a summary is loading.
 *
 * @param isSelected whether the item is selected.
 * @param onSelect called when the item is clicked, with the [ConversationViewData] of the item and the
 * [SpecialKey] that was held while clicking.
 * @param onToggleCheck called when the item's checkbox is toggled.
 * @param onContextMenuAction called when an action is picked from the item's context menu or buttons.
 * @param onSendFeedback called when feedback is sent for the item's AI summary.
 */
@Composable
fun DragConversationItemChildView(
    readingPane: ReadingPane,
    currentAccount: Account,
    currentFolder: Folder,
    conversation: ConversationViewData,
    isSelected: Boolean,
    openViewer: (ConversationViewData) -> Unit,
    onSelect: (ConversationViewData, SpecialKey?) -> Unit,
    searchState: SearchState.MailSearchState?,
    showAi: Boolean,
    detailFocused: Boolean,
    useAiSummary: Boolean,
    showExtractionAi: Boolean,
    supportJunkReport: () -> Boolean,
    isShowAiMenu: () -> AiMenu,
    isShowForceAiMenu: () -> Boolean,
    onToggleCheck: (ConversationViewData, SpecialKey?) -> Unit,
    onContextMenuAction: (ConversationItemId?, EmailToolbarAction) -> Unit,
    onSendFeedback: (AiFeedBack) -> Unit,
    selectionCount: Int,
    onCheckSelected: (ConversationItemId) -> Boolean,
    onSelectedAccounts: () -> List<Account>,
    getSelectionCount: () -> Int,
    isCombinedMessage: () -> Boolean,
) {
    // These two values are the remember keys below, so the summary state is derived again whenever
    // either one differs from the previous composition.
    val aiLoading = conversation.aiLoading

    val aiProgress = conversation.aiProgress
    // An active AiSummary entry in the progress takes priority and yields SummaryLoading.
    // Otherwise the conversation's own aiLoading is used, and that may be null.
    val summaryLoading by remember(aiLoading, aiProgress) {
        derivedStateOf {
            if (conversation.aiProgress.isLoading(AiFeature.AiSummary)) {
                AiLoading.SummaryLoading
            } else {
                conversation.aiLoading
            }
        }
    }

    val canDragAndDrop = conversation.isCanDragAndDrop
    // Built as a lambda so the selection check and the account list are read when a drag starts,
    // not when the row is composed.
    val onDrag = remember(onCheckSelected, conversation, onSelectedAccounts) {
        {
            val isInSelection = onCheckSelected(conversation.id)
            // When the row is part of the current selection, the payload carries null in place of
            // this conversation; otherwise it carries this conversation. The accounts from
            // onSelectedAccounts are attached in both cases.
            DragData(MimeType.MESSAGE, if (isInSelection) null else conversation, onSelectedAccounts())
        }
    }
    DragTarget(
        canDragAndDrop = canDragAndDrop,
        onDrag = onDrag,
        placeholderView = {
            val count = if (onCheckSelected(conversation.id)) {
                // The placeholder shows how many items are moving. With three checked rows that
                // include this one it shows 3, while dragging a row outside the selection shows 1
                // even if other rows are selected.
                getSelectionCount()
            } else {
                1
            }
            EmailDragDropItem(count)
        }
    ) {
        // summaryLoading is computed once here and handed down, so the row layouts and the
        // progress bar below see the same value.
        ConversationItemChildView(
            readingPane = readingPane,
            currentAccount = currentAccount,
            currentFolder = currentFolder,
            isSelected = isSelected,
            conversation = conversation,
            openViewer = openViewer,
            useAiSummary = useAiSummary,
            showAi = showAi,
            showExtractionAi = showExtractionAi,
            onSelect = onSelect,
            searchState = searchState,
            supportJunkReport = supportJunkReport,
            detailFocused = detailFocused,
            isShowAiMenu = isShowAiMenu,
            isShowForceAiMenu = isShowForceAiMenu,
            onToggleCheck = onToggleCheck,
            onContextMenuAction = onContextMenuAction,
            onSendFeedback = onSendFeedback,
            summaryLoading = summaryLoading,
            isCombinedMessage = isCombinedMessage,
        )
    }
    // The bar is composed after the drag target and only while summaryLoading is not null.
    summaryLoading?.let {
        AiProgressBarOrLine(
            aiLoading = it
        )
    }
}

/**
 * Draws the clickable row itself: a checkbox, then a layout chosen by readingPane, plus a context
 * menu popup that appears at the pointer position of a secondary press and stays until it is
 * dismissed. A plain click reports the modifier key recorded at the latest press, a double click
 * opens the viewer, and the background reflects both selection and whether the detail pane has
 * focus.
 */
@Composable
fun ConversationItemChildView(
    readingPane: ReadingPane,
    currentAccount: Account,
    currentFolder: Folder,
    conversation: ConversationViewData,
    isSelected: Boolean,
    openViewer: (ConversationViewData) -> Unit,
    onSelect: (ConversationViewData, SpecialKey?) -> Unit,
    searchState: SearchState.MailSearchState?,
    supportJunkReport: () -> Boolean,
    detailFocused: Boolean,
    showAi: Boolean,
    showExtractionAi: Boolean,
    useAiSummary: Boolean,
    isShowAiMenu: () -> AiMenu,
    isShowForceAiMenu: () -> Boolean,
    onToggleCheck: (ConversationViewData, SpecialKey?) -> Unit,
    onContextMenuAction: (ConversationItemId?, EmailToolbarAction) -> Unit,
    onSendFeedback: (AiFeedBack) -> Unit,
    summaryLoading: AiLoading?,
    isCombinedMessage: () -> Boolean,
) {
    // Shared by the click handler and hoverable, so the hover state collected next follows the
    // same pointer interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Kept in a state object because the pointer handler below writes it while the click and
    // checkbox callbacks read it later. Shift maps to Shift, Ctrl or Meta maps to Ctrl, and
    // anything else maps to null.
    val specialKey = remember { mutableStateOf<SpecialKey?>(null) }
    // Non-null only while a context menu is open, and then it holds the press position within the
    // row.
    val (firstOffset, setFirstOffset) = remember { mutableStateOf<Offset?>(null) }

    // The popup is composed only while an offset is set, so clearing the offset in onDismiss
    // removes the menu on the next recomposition.
    if (firstOffset != null) {
        // Keeps the text inside the popup out of any enclosing text selection.
        DisableSelection {
            val read = conversation.read
            val flagged = conversation.flagged
            val onContextItemAction = remember(onContextMenuAction, isSelected, conversation) {
                // For a selected row, menu actions target null instead of this item's id. An
                // unselected row targets only its own id.
                val target = if (isSelected) null else conversation.id
                val contextMenuAction: (EmailToolbarAction) -> Unit = { action ->
                    onContextMenuAction(target, action)
                }
                contextMenuAction
            }
            // The menu entries depend on the read and flagged state, and the flag is passed as 1
            // or 0.
            val contextMenuItems = MailContextMenuItems(
                searchState = searchState,
                folder = currentFolder,
                isRead = read,
                flagFavorites = if (flagged) 1 else 0,
                isShowAiMenu = isShowAiMenu,
                isShowForceAiMenu = isShowForceAiMenu,
                supportJunkReport = supportJunkReport,
                isCombinedMessage = isCombinedMessage,
                focusedInbox = conversation.priorityFocusInbox,
                onContextMenuAction = onContextItemAction,
            )

            // setFirstOffset stays the same for the life of the remembered state, so this callback
            // is built only once.
            val onDismiss = remember(setFirstOffset) {
                {
                    setFirstOffset(null)
                }
            }

            // The coordinates are truncated to whole pixels, so an offset of 120.7 becomes 120.
            OxShowPopup(
                x = firstOffset.x.toInt(),
                y = firstOffset.y.toInt(),
                menuItems = contextMenuItems,
                onDismiss = onDismiss,
            )
        }
    }

    val modifier = Modifier
        .wrapContentHeight()
        .fillMaxWidth()

    // Reads specialKey.value when the click fires, so a Shift held at the press reaches onSelect
    // as SpecialKey.Shift.
    val onClick = remember(onSelect, conversation) {
        {
            onSelect(conversation, specialKey.value)

        }
    }

    Row(
        modifier = modifier
            .handMouseClickable(interactionSource, null, onClick)
            .pointerInput(Unit) {
                // Keyed on Unit, this handler starts once and never restarts. For that reason it
                // works only through state objects and setters, not through captured values that
                // change between compositions.
                awaitPointerEventScope {
                    // Tracks the modifier key held on press and opens the context menu on a secondary click
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only presses change the recorded key. Moves and releases are skipped, so
                        // the key stays as it was at the press.
                        if (event.type != PointerEventType.Press) continue
                        val keyboardModifiers = event.keyboardModifiers
                        specialKey.value = when {
                            keyboardModifiers.isShiftPressed -> SpecialKey.Shift
                            // Shift is checked first and wins when both keys are held. Either Ctrl
                            // or Meta yields SpecialKey.Ctrl.
                            keyboardModifiers.isCtrlPressed || keyboardModifiers.isMetaPressed -> SpecialKey.Ctrl
                            else -> null
                        }
                        if (event.buttons.isSecondaryPressed) {
                            // Ignores presses that follow the previous popup too closely
                            val now = System.currentTimeMillis()
                            if (now - lastCheck > MIN_TIME_BETWEEN_POPUPS_IN_MS) {
                                // lastCheck is updated only for accepted presses, so a burst of
                                // quick presses is measured from the last menu opened, not from
                                // the last press.
                                lastCheck = now
                                // The first pointer change's position, in the row's own
                                // coordinates, becomes the menu anchor.
                                setFirstOffset(event.changes.first().position)
                            }
                        }
                    }
                }
            }
            .onDoubleClick {
                // Opens the viewer for this conversation through its own callback, separate from
                // onSelect.
                openViewer.invoke(conversation)
            }
            .hoverable(
                interactionSource = interactionSource
            )
            .backgroundIf(
                condition = isSelected,
                ifTrueColor = if (detailFocused) RendaVanTheme.colorScheme.listChildItemSelectedAndDetailFocus else RendaVanTheme.colorScheme.listItemSelected,
                ifFalseColor = RendaVanTheme.colorScheme.listExpandItemUnSelected
            )
            .padding(
                start = 24.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 8.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier.wrapContentSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            // A 48 dp square that holds a 20 dp checkbox, with 8 dp of the square taken as end
            // padding.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .padding(end = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val checked = conversation.checked.isChecked()
                // The checkbox's new value is ignored. The toggle is reported with the
                // conversation and the key from the last press, and the caller decides the
                // resulting checked state.
                val onToggle = remember(onToggleCheck, conversation) {
                    { _: Boolean ->
                        onToggleCheck(conversation, specialKey.value)
                    }
                }
                OxCheckbox(
                    checked = checked,
                    onCheckedChange = onToggle,
                    modifier = Modifier,
                    size = 20.dp
                )
            }
        }

        // The AI snippet is used only when useAiSummary is on and the conversation has an
        // aiSummary that gives a snippet. useAiSnippet records whether it was used, and later it
        // gates the AI indicator.
        val aiSnippet = if (useAiSummary) conversation.aiSummary?.toSnippet() else null
        val useAiSnippet = aiSnippet != null
        val snippet = aiSnippet ?: conversation.snippet
        // The title follows the same rule and falls back to the plain subject when there is no
        // summary or toSubject gives null.
        val title = if (useAiSummary) {
            conversation.aiSummary?.toSubject() ?: conversation.subject
        } else {
            conversation.subject
        }

        // Unlike the context menu callback, actions from the row's own buttons always target this
        // conversation's id, even when the row is selected.
        val onContextAction = remember(onContextMenuAction, conversation) {
            { action: EmailToolbarAction ->
                onContextMenuAction(conversation.id, action)
            }
        }

        // All three layouts receive the same title, snippet and AI gating. A null or blank snippet
        // is replaced by the no_preview string.
        when (readingPane) {
            ReadingPane.NoSplit -> {
                // showAi needs three things: AI display on, a summary present, and the AI snippet
                // actually used in place of the plain one. isShowSafeReport is true for every
                // message type other than Gmail.
                ConversationItemNoSplit(
                    currentAccount = currentAccount,
                    type = ConversationType.Child,
                    isDelegator = false,
                    currentFolder = currentFolder,
                    isRead = conversation.read,
                    sender = conversation.getDisplayPersonName(stringResource(Res.string.me)),
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = snippet.takeIf { !it.isNullOrBlank() }
                        ?: stringResource(Res.string.no_preview),
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    showExtractionAi = false,
                    priority = conversation.priority,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    isFlagged = conversation.flagged,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    onAction = onContextAction,
                    onSendFeedback = onSendFeedback,
                    aiFeedback = conversation.aiFeedback,
                    mailboxId = conversation.mailboxId,
                    isShowSafeReport = conversation.messageType != MessageType.Gmail,
                    aiProgress = conversation.aiProgress,
                    categories = conversation.categories,
                    showAssignedMe = conversation.isAssignedMe,
                    summaryLoading = summaryLoading
                )
            }

            ReadingPane.Right -> {
                // The right pane layout is the only one of the three that also receives the
                // conversation's raw aiLoading alongside summaryLoading.
                ConversationItemVertical(
                    currentAccount = currentAccount,
                    type = ConversationType.Child,
                    isDelegator = false,
                    currentFolder = currentFolder,
                    isRead = conversation.read,
                    sender = conversation.getDisplayPersonName(stringResource(Res.string.me)),
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = snippet.takeIf { !it.isNullOrBlank() }
                        ?: stringResource(Res.string.no_preview),
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    showExtractionAi = false,
                    priority = conversation.priority,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    isFlagged = conversation.flagged,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    onAction = onContextAction,
                    onSendFeedback = onSendFeedback,
                    aiFeedback = conversation.aiFeedback,
                    mailboxId = conversation.mailboxId,
                    aiProgress = conversation.aiProgress,
                    isShowSafeReport = conversation.messageType != MessageType.Gmail,
                    categories = conversation.categories,
                    showAssignedMe = conversation.isAssignedMe,
                    aiLoading = conversation.aiLoading,
                    summaryLoading = summaryLoading
                )
            }

            ReadingPane.Bottom -> {
                // The bottom pane layout, unlike the other two, is given no showAssignedMe value.
                ConversationItemHorizontal(
                    currentAccount = currentAccount,
                    type = ConversationType.Child,
                    isDelegator = false,
                    currentFolder = currentFolder,
                    isRead = conversation.read,
                    sender = conversation.getDisplayPersonName(stringResource(Res.string.me)),
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = snippet.takeIf { !it.isNullOrBlank() }
                        ?: stringResource(Res.string.no_preview),
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    showExtractionAi = false,
                    priority = conversation.priority,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    isFlagged = conversation.flagged,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    onSendFeedback = onSendFeedback,
                    onAction = onContextAction,
                    aiFeedback = conversation.aiFeedback,
                    mailboxId = conversation.mailboxId,
                    aiProgress = conversation.aiProgress,
                    isShowSafeReport = conversation.messageType != MessageType.Gmail,
                    categories = conversation.categories,
                    summaryLoading = summaryLoading
                )
            }
        }
    }
}
