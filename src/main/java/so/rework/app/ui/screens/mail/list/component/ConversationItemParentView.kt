/*
 * Renders one parent row of the mail list, either a single message or the head of a conversation,
 * with selection, hover, check, drag and context-menu behaviour. DragConversationItemView wraps
 * ConversationItemView in a drag source and adds an AI progress indicator below the row.
 * ConversationItemView builds the row's modifier chain, the leading chevron and the checkbox or
 * avatar, then hands the text content to one of three layouts chosen by the reading pane. The
 * pointer loops at the end of the file store the modifier key of each press in a shared state that
 * the click and check callbacks read later. They also store the right-click position that opens
 * the popup.
 */
package so.rework.app.ui.screens.mail.list.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import app.rendavan.desktop.desktop.generated.resources.me
import app.rendavan.desktop.desktop.generated.resources.no_preview

import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.rework.foundation.model.ai.AiFeedBack
import com.rework.foundation.model.ai.AiLoading

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.backgroundIf
import so.rework.app.extension.handMouseClickable
import so.rework.app.extension.onDoubleClick
import so.rework.app.extension.runIf
import so.rework.app.extension.toSnippet
import so.rework.app.extension.toSubject
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.buttons.OxTriStateCheckbox
import so.rework.app.ui.components.contextmenu.MailContextMenuItems
import so.rework.app.ui.components.contextmenu.OxShowPopup
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.DragTarget
import so.rework.app.ui.dropdrop.MimeType
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.CheckState
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.SpecialKey
import so.rework.app.ui.model.ToggleState
import so.rework.app.ui.model.store.isLoading
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemHorizontal
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemNoSplit
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemVertical
import so.rework.app.ui.screens.mail.list.component.item.ConversationType
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Time of the last accepted context-menu press, in epoch milliseconds. It is file-level, so a
 * single timer is shared by every row in the list rather than kept per item.
 */
private var lastCheck = 0L
/**
 * The comparison below is strict. With lastCheck at 1000, a secondary press at 1020 is dropped
 * because 20 > 20 is false, while a press at 1021 opens the menu.
 */
private const val MIN_TIME_BETWEEN_POPUPS_IN_MS = 20

/**
 * Drag-enabled row: it computes the summary loading state once, passes it to the row and shows it
 * again as a progress indicator under the row, inside the caller's column.
 */
@Composable
fun ColumnScope.DragConversationItemView(
    modifier: Modifier = Modifier,
    currentAccount: Account,
    currentFolder: Folder,
    conversation: ConversationViewData,
    contextMenuReadStatus: (ConversationViewData) -> Boolean,
    isSelected: Boolean,
    useAiSummary: Boolean,
    detailFocused: Boolean,
    showAi: Boolean,
    showExtractionAi: Boolean,
    searchState: SearchState.MailSearchState?,
    openViewer: (ConversationViewData) -> Unit,
    readingPane: ReadingPane = ReadingPane.Right,
    onSelect: (ConversationViewData, SpecialKey?) -> Unit,
    checkMode: ToggleState = ToggleState.Off,
    onToggleCheck: (ConversationViewData, SpecialKey?) -> Unit,
    onContextMenuAction: (ConversationItemId?, EmailToolbarAction) -> Unit,
    isExpanded: Boolean,
    selectionCount: Int,
    onCheckSelected: (ConversationItemId) -> Boolean,
    onSelectedAccounts: () -> List<Account>,
    onExpandChange: (Boolean) -> Unit,
    onSendFeedback: (AiFeedBack) -> Unit,
    isShowAiMenu: () -> AiMenu,
    isShowForceAiMenu: () -> Boolean,
    supportJunkReport: () -> Boolean,
    isMultiAccount: () -> Boolean,
    getAccountColor: (accountId: Long) -> Int,
    isCombinedMessage: () -> Boolean,
) {
    // The keys are aiLoading, aiProgress and isExpanded, so the derived value is rebuilt whenever
    // any of them changes. An AiSummary task in progress maps to SummaryLoading on a collapsed row
    // and to SummaryLoaded on an expanded one. With no such task the row's own aiLoading is used,
    // and it may be null.
    val summaryLoading by remember(conversation.aiLoading, conversation.aiProgress, isExpanded) {
        derivedStateOf {
            val summaryLoading = conversation.aiProgress.isLoading(AiFeature.AiSummary)
            if (summaryLoading) {
                if (isExpanded) AiLoading.SummaryLoaded else AiLoading.SummaryLoading
            } else {
                conversation.aiLoading
            }
        }
    }

    // When this is false, DragTarget gets no permission to start a drag from this row.
    val canDragAndDrop = conversation.isCanDragAndDrop
    // When the dragged row is part of the checked selection, the payload carries no single
    // conversation, only the accounts from onSelectedAccounts. The placeholder shows the selection
    // size in that case. For example, dragging one of 3 checked rows shows 3, and dragging an
    // unchecked row shows 1.
    DragTarget(
        canDragAndDrop = canDragAndDrop,
        onDrag = {
            val isInSelection = onCheckSelected(conversation.id)
            DragData(
                MimeType.MESSAGE,
                if (isInSelection) null else conversation,
                accounts = onSelectedAccounts()
            )
        },
        placeholderView = {
            val isInSelection = onCheckSelected(conversation.id)
            EmailDragDropItem(if (isInSelection) selectionCount else 1)
        }
    ) {
        // assignedMe is taken from the conversation itself, and summaryLoading is the value
        // derived above, so the row and the indicator below always agree.
        ConversationItemView(
            modifier = modifier,
            currentAccount = currentAccount,
            currentFolder = currentFolder,
            conversation = conversation,
            contextMenuReadStatus = contextMenuReadStatus,
            isSelected = isSelected,
            useAiSummary = useAiSummary,
            isShowAiMenu = isShowAiMenu,
            isShowForceAiMenu = isShowForceAiMenu,
            supportJunkReport = supportJunkReport,
            searchState = searchState,
            showAi = showAi,
            detailFocused = detailFocused,
            showExtractionAi = showExtractionAi,
            openViewer = openViewer,
            readingPane = readingPane,
            onSelect = onSelect,
            checkMode = checkMode,
            onToggleCheck = onToggleCheck,
            onContextMenuAction = onContextMenuAction,
            isExpanded = isExpanded,
            assignedMe = conversation.isAssignedMe,
            onCheckSelected = onCheckSelected,
            onExpandChange = onExpandChange,
            onSendFeedback = onSendFeedback,
            isMultiAccount = isMultiAccount,
            getAccountColor = getAccountColor,
            isCombinedMessage = isCombinedMessage,
            summaryLoading = summaryLoading,
        )
    }
    // A null loading state draws no indicator at all, so the column gains no extra height for rows
    // without AI work.
    summaryLoading?.let {
        AiProgressBarOrLine(it)
    }
}

/**
 * Builds the visible row. Clicks select the row using the last recorded modifier key, a right
 * press opens the mail context menu, a double click opens the viewer, and the chevron toggles
 * expansion. The content layout depends on readingPane.
 */
@Composable
fun ConversationItemView(
    modifier: Modifier = Modifier,
    currentAccount: Account,
    currentFolder: Folder,
    conversation: ConversationViewData,
    contextMenuReadStatus: (ConversationViewData) -> Boolean,
    isSelected: Boolean,
    useAiSummary: Boolean,
    isShowAiMenu: () -> AiMenu,
    isShowForceAiMenu: () -> Boolean,
    supportJunkReport: () -> Boolean,
    searchState: SearchState.MailSearchState?,
    showAi: Boolean,
    detailFocused: Boolean,
    showExtractionAi: Boolean,
    openViewer: (ConversationViewData) -> Unit,
    readingPane: ReadingPane = ReadingPane.Right,
    onSelect: (ConversationViewData, SpecialKey?) -> Unit,
    checkMode: ToggleState = ToggleState.Off,
    onToggleCheck: (ConversationViewData, SpecialKey?) -> Unit,
    onContextMenuAction: (ConversationItemId?, EmailToolbarAction) -> Unit,
    isExpanded: Boolean,
    assignedMe: Boolean,
    onCheckSelected: (ConversationItemId) -> Boolean,
    onExpandChange: (Boolean) -> Unit,
    onSendFeedback: (AiFeedBack) -> Unit,
    isMultiAccount: () -> Boolean,
    getAccountColor: (accountId: Long) -> Int,
    isCombinedMessage: () -> Boolean,
    summaryLoading: AiLoading?,
) {
    val density = LocalDensity.current
    // A 2 dp radius converted to pixels for the current density, used only for the right-hand
    // corners of the account colour bar.
    val cornerRadius = with(density) { CornerRadius(2.dp.toPx(), 2.dp.toPx()) }

    // The same source is given to the clickable and to hoverable, so isHovered covers the whole
    // row and is forwarded to the layouts.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // This separate hover source covers only the avatar and checkbox column, so hovering there
    // swaps the avatar for a checkbox without affecting the row's own hover.
    val checkBoundsInteraction = remember { MutableInteractionSource() }
    val isCheckBoxHovered by checkBoundsInteraction.collectIsHoveredAsState()
    // This is held as MutableState so that the remembered click lambdas read .value at click time
    // and see the key stored by the latest press, not a value captured when the lambda was built.
    val specialKey = remember { mutableStateOf<SpecialKey?>(null) }
    val focusRequest = remember { FocusRequester() }
    // A non-null offset means the popup is open at that position in pixels. awaitFirstOffset sets
    // it and onDismiss clears it.
    val (localOffset, setLocalOffset) = remember { mutableStateOf<Offset?>(null) }
    if (localOffset != null) {
        DisableSelection {
            // Read status comes from contextMenuReadStatus rather than conversation.read. The flag
            // state is passed as 1 or 0.
            val menuItems = MailContextMenuItems(
                searchState = searchState,
                folder = currentFolder,
                isRead = contextMenuReadStatus(conversation),
                flagFavorites = if (conversation.flagged) 1 else 0,
                isShowAiMenu = isShowAiMenu,
                isShowForceAiMenu = isShowForceAiMenu,
                supportJunkReport = supportJunkReport,
                isCombinedMessage = isCombinedMessage,
                focusedInbox = conversation.priorityFocusInbox,
            ) { action ->
                // A selected item acts on the whole selection, so no single id is passed
                onContextMenuAction(if (isSelected) null else conversation.id, action)
            }
            // The popup position is the press position in the row's local coordinates, truncated
            // to whole pixels.
            OxShowPopup(
                localOffset.x.toInt(),
                localOffset.y.toInt(),
                menuItems = menuItems,
                onDismiss = remember(setLocalOffset) { { setLocalOffset(null) } },
            )
        }
    }

    // The order of the chain matters. Padding is applied last, so the background and the account
    // bar before it cover the full row including the padding, while the content is inset.
    val itemModifier = modifier.run {
        var mutableModifier = this.focusRequester(focusRequest).fillMaxWidth()
        // With indication set to null, no ripple is drawn, and selection is shown only by the
        // background colour below.
        mutableModifier = mutableModifier.handMouseClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = remember(onSelect, conversation) {
                {
                    // The modifier key is read at click time. It was stored by the press loop,
                    // which runs on the press before the click completes.
                    onSelect(conversation, specialKey.value)
                }
            },
        )
        // Keying on Unit starts the loop once and never restarts it on recomposition. That is
        // valid because setLocalOffset and specialKey write to the same remembered state on every
        // composition.
        mutableModifier = mutableModifier.pointerInput(Unit) {
            awaitPointerEventScope {
                awaitFirstOffset(
                    setLocalOffset,
                    specialKey
                )
            }
        }
        // Double-click opens the viewer for this conversation, and hoverable feeds the shared row
        // hover source.
        mutableModifier = mutableModifier
            .onDoubleClick(
                remember(openViewer, conversation) {
                    {
                        openViewer(conversation)
                    }
                },
            )
            .hoverable(interactionSource = interactionSource)
        // A selected row gets a stronger colour while the detail pane has focus. An unselected row
        // uses a distinct colour when it is expanded.
        mutableModifier = mutableModifier.backgroundIf(
            isSelected,
            ifTrueColor = if (detailFocused) {
                RendaVanTheme.colorScheme.listItemSelectedAndDetailFocus
            } else {
                RendaVanTheme.colorScheme.listItemSelected
            },
            ifFalseColor = if (isExpanded) RendaVanTheme.colorScheme.listExpandItemUnSelected else RendaVanTheme.colorScheme.listItemUnSelected,
        )
        // The bar is drawn only when several accounts are shown. getAccountColor returns a packed
        // ARGB Int, which goes straight into Color(Int).
        mutableModifier.runIf(isMultiAccount()) {
            // Account color bar on the leading edge, rounded on the right side
            this.drawBehind {
                // The bar is 4 dp wide and spans the full row height from the left edge. Only its
                // right corners are rounded, so it sits flush against the leading edge.
                val width = with(density) { 4.dp.toPx() }
                val path = Path()
                val rect = RoundRect(
                    rect = Rect(offset = Offset.Zero, size = Size(width, this.size.height)),
                    topRight = cornerRadius,
                    bottomRight = cornerRadius,
                )
                path.addRoundRect(rect)
                drawPath(path, Color(getAccountColor(conversation.accountId)))
            }
        }
            .padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
    }
    // Top alignment keeps the avatar or checkbox level with the first text line when the content
    // grows taller, for example when a row is expanded.
    Row(
        modifier = itemModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Row(modifier = Modifier.wrapContentSize(), verticalAlignment = Alignment.CenterVertically) {
            // Only conversations get the chevron. It turns 90 degrees when expanded, and a click
            // requests the opposite state. Other rows get a 16 dp spacer so that their avatars
            // line up with conversation rows.
            if (conversation.isConversation) {
                Icon(
                    painter = painterResource(Res.drawable.chevron_right),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).rotate(if (isExpanded) 90f else 0f)
                        .onClick(onClick = remember(onExpandChange, isExpanded) { { onExpandChange(!isExpanded) } }),
                )
            } else {
                Spacer(modifier = Modifier.width(16.dp))
            }
            // Hover on this column alone drives isCheckBoxHovered.
            Column(
                modifier = Modifier.wrapContentSize().hoverable(
                    interactionSource = checkBoundsInteraction,
                ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A checked state only forces the checkbox on an expanded row. A collapsed checked
                // row relies on hover or checkMode to show it.
                val hasCheck = conversation.checked != CheckState.Off && isExpanded
                Box(
                    modifier = Modifier.size(48.dp).padding(end = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When none of the three conditions holds, the avatar is shown instead. For
                    // example, a collapsed, unhovered row shows its avatar unless
                    // checkMode.isShowCheckbox(true) is true.
                    val shouldShowCheckbox = hasCheck || isCheckBoxHovered || checkMode.isShowCheckbox(true)
                    if (shouldShowCheckbox) {
                        // A partly checked set of children shows the indeterminate box. This
                        // branch adds no key listener of its own, so it reads the value last
                        // stored by the row's press loop.
                        if (conversation.checked == CheckState.ChildIndeterminate) {
                            OxTriStateCheckbox(
                                state = ToggleableState.Indeterminate,
                                onClick = remember(
                                    onToggleCheck,
                                    conversation
                                ) { { onToggleCheck(conversation, specialKey.value) } },
                                modifier = Modifier,
                                size = 20.dp,
                            )
                        } else {
                            // The checkbox records the modifier key itself, on the Initial pass,
                            // so the key is stored before the checkbox's own handling of the same
                            // press.
                            val checkboxModifier = Modifier.pointerInput(Unit) {
                                awaitPointerEventScope {
                                    awaitSpecialKey { key ->
                                        specialKey.apply {
                                            value = key
                                        }
                                    }
                                }
                            }
                            // The new Boolean from the checkbox is ignored. Toggling is left to
                            // onToggleCheck, which receives the modifier key so that Shift or Ctrl
                            // can change how the toggle applies.
                            OxCheckbox(
                                checked = conversation.checked.isChecked(),
                                onCheckedChange = remember(
                                    onToggleCheck,
                                    conversation
                                ) { { _: Boolean -> onToggleCheck(conversation, specialKey.value) } },
                                modifier = checkboxModifier,
                                size = 20.dp,
                            )
                        }
                    } else {
                        // The current account's own address gets the account colour as its avatar
                        // background. Any other person gets null, which leaves the choice to
                        // AvatarImage.
                        val displayPerson = conversation.displayPerson
                        val color = if (displayPerson.emailAddress == currentAccount.emailAddress)
                            currentAccount.accountColor
                        else null
                        AvatarImage(
                            Modifier.size(32.dp),
                            displayPerson,
                            backgroundColor = color
                        )
                    }
                }
            }
        }
        // The AI summary replaces the snippet and subject only when useAiSummary is on and a
        // summary exists, with each part falling back on its own. useAiSnippet records whether the
        // substitution actually happened and later gates showAi.
        val aiSnippet = if (useAiSummary) conversation.aiSummary?.toSnippet() else null
        val useAiSnippet = aiSnippet != null
        val snippet = aiSnippet ?: conversation.snippet
        val title = if (useAiSummary) {
            conversation.aiSummary?.toSubject() ?: conversation.subject
        } else {
            conversation.subject
        }
        // The extracted email status is passed only when extraction AI is enabled.
        val aiEmailStatus = if (showExtractionAi) conversation.aiLatestEmailStatus else null
        // An expanded row shows its children, so the latest-reply line is dropped.
        val latestReply = if (isExpanded) null else conversation.latestReply
        // The three branches pass the same row data to different layouts. Only the Right layout
        // receives aiLoading. Each branch computes its own author and preview.
        when (readingPane) {
            ReadingPane.Right -> {
                // The name is built with the localized "me" string as the connector.
                val author = conversation.getDisplayPersonName(
                    connector = stringResource(Res.string.me),
                )
                // An expanded row shows no preview. A collapsed row with a null or whitespace-only
                // snippet shows the no_preview string, and any other snippet is shown as is.
                val previewSnippet = when {
                    isExpanded -> null
                    snippet.isNullOrBlank() -> stringResource(Res.string.no_preview)
                    else -> snippet
                }

                // showAi requires the AI flag, a stored summary and the AI snippet having been
                // used. Toolbar actions follow the same selection rule as the context menu.
                ConversationItemVertical(
                    currentAccount = currentAccount,
                    currentFolder = currentFolder,
                    type = ConversationType.Parent,
                    isExpanded = isExpanded,
                    isRead = conversation.read,
                    sender = author,
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = previewSnippet,
                    priority = conversation.priority,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    showChildren = conversation.isConversation,
                    isFlagged = conversation.flagged,
                    isImportant = conversation.important,
                    unifiedNumMessages = conversation.unifiedNumMessages,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    aiFeedback = conversation.aiFeedback,
                    onAction = remember(onContextMenuAction, isSelected, conversation) {
                        { action: EmailToolbarAction ->
                            onContextMenuAction(if (isSelected) null else conversation.id, action)
                        }
                    },
                    onSendFeedback = onSendFeedback,
                    mailboxId = conversation.mailboxId,
                    aiProgress = conversation.aiProgress,
                    showAssigned = true,
                    categories = conversation.unifiedCategories,
                    aiEmailStatus = aiEmailStatus,
                    showAssignedMe = assignedMe,
                    latestReply = latestReply,
                    aiLoading = conversation.aiLoading,
                    summaryLoading = summaryLoading,
                )
            }

            // This branch is used for the bottom reading pane. Its data and gating rules match the
            // Right branch, except that no aiLoading is passed.
            ReadingPane.Bottom -> {
                val author = conversation.getDisplayPersonName(
                    connector = stringResource(Res.string.me),
                )
                val previewSnippet = when {
                    isExpanded -> null
                    snippet.isNullOrBlank() -> stringResource(Res.string.no_preview)
                    else -> snippet
                }

                ConversationItemHorizontal(
                    currentAccount = currentAccount,
                    currentFolder = currentFolder,
                    type = ConversationType.Parent,
                    isExpanded = isExpanded,
                    isRead = conversation.read,
                    sender = author,
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = previewSnippet,
                    priority = conversation.priority,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    showChildren = conversation.isConversation,
                    isFlagged = conversation.flagged,
                    isImportant = conversation.important,
                    unifiedNumMessages = conversation.unifiedNumMessages,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    aiFeedback = conversation.aiFeedback,
                    onAction = remember(onContextMenuAction, isSelected, conversation) {
                        { action: EmailToolbarAction ->
                            onContextMenuAction(if (isSelected) null else conversation.id, action)
                        }
                    },
                    onSendFeedback = onSendFeedback,
                    showAssigned = true,
                    mailboxId = conversation.mailboxId,
                    aiProgress = conversation.aiProgress,
                    categories = conversation.unifiedCategories,
                    aiEmailStatus = aiEmailStatus,
                    showAssignedMe = assignedMe,
                    latestReply = latestReply,
                    summaryLoading = summaryLoading,
                )
            }

            // This branch is used with no reading pane. Its inputs match the Bottom branch.
            ReadingPane.NoSplit -> {
                val author = conversation.getDisplayPersonName(
                    connector = stringResource(Res.string.me),
                )
                val previewSnippet = when {
                    isExpanded -> null
                    snippet.isNullOrBlank() -> stringResource(Res.string.no_preview)
                    else -> snippet
                }
                ConversationItemNoSplit(
                    currentAccount = currentAccount,
                    currentFolder = currentFolder,
                    type = ConversationType.Parent,
                    isExpanded = isExpanded,
                    isRead = conversation.read,
                    sender = author,
                    sentAt = conversation.formattedDate,
                    subject = title,
                    snippet = previewSnippet,
                    priority = conversation.priority,
                    isImportant = conversation.important,
                    searchState = searchState,
                    messageClass = conversation.messageClass,
                    showAttachment = conversation.showAttachmentIcon,
                    showChildren = conversation.isConversation,
                    isFlagged = conversation.flagged,
                    unifiedNumMessages = conversation.unifiedNumMessages,
                    priorityFocusInbox = conversation.priorityFocusInbox,
                    isHovered = isHovered,
                    isDraft = conversation.isDraft,
                    showAi = showAi && conversation.hasAiSummary() && useAiSnippet,
                    aiFeedback = conversation.aiFeedback,
                    onAction = remember(onContextMenuAction, isSelected, conversation) {
                        { action: EmailToolbarAction ->
                            onContextMenuAction(if (isSelected) null else conversation.id, action)
                        }
                    },
                    onSendFeedback = onSendFeedback,
                    mailboxId = conversation.mailboxId,
                    showAssigned = true,
                    aiProgress = conversation.aiProgress,
                    categories = conversation.unifiedCategories,
                    aiEmailStatus = aiEmailStatus,
                    showAssignedMe = assignedMe,
                    latestReply = latestReply,
                    summaryLoading = summaryLoading,
                )
            }
        }
    }
}

/**
 * Reads the row's presses for good: each press records its modifier key in [specialKey], and a
 * secondary press opens the context menu at its position (presses closer than
 * MIN_TIME_BETWEEN_POPUPS_IN_MS to the last popup are ignored). Nothing is consumed, so clicks
 * still reach the row.
 */
suspend fun AwaitPointerEventScope.awaitFirstOffset(setOffset: (Offset?) -> Unit, specialKey: MutableState<SpecialKey?>) {
    // The loop has no exit of its own. It ends only when the pointerInput coroutine is cancelled.
    // It waits on the default Main pass.
    while (true) {
        val event = awaitPointerEvent()
        // Moves, releases and hover events are skipped, so only button-down events are examined.
        if (event.type != PointerEventType.Press) continue
        // The key is stored on every press, left or right, so a following click or context action
        // sees the modifiers that were held at that press.
        specialKey.value = event.keyboardModifiers.toSpecialKey()
        // The secondary button is checked from the buttons held when the press event arrives.
        if (event.buttons.isSecondaryPressed) {
            // Wall-clock time, compared against the file-level lastCheck that is shared by every
            // row.
            val now = System.currentTimeMillis()
            if (now - lastCheck > MIN_TIME_BETWEEN_POPUPS_IN_MS) {
                lastCheck = now
                // The position of the first pointer change is used. It is in the local coordinates
                // of the element running this loop.
                setOffset(event.changes.first().position)
            }
        }
    }
}

/** Reports the modifier key of each press (null without Shift, Ctrl or Meta). */
suspend fun AwaitPointerEventScope.awaitSpecialKey(onKey: (SpecialKey?) -> Unit) {
    // This loop also runs until its coroutine is cancelled. The Initial pass lets it see a press
    // before descendants handle it on the Main pass.
    while (true) {
        // It never consumes the event, so the checkbox still receives the same press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) onKey(event.keyboardModifiers.toSpecialKey())
    }
}

// Shift wins when Shift and Ctrl are both held; Meta counts as Ctrl.
private fun PointerKeyboardModifiers.toSpecialKey(): SpecialKey? = when {
    isShiftPressed -> SpecialKey.Shift
    isCtrlPressed || isMetaPressed -> SpecialKey.Ctrl
    else -> null
}
