/*
 * Turns an email toolbar action into work on one or more conversations. It first settles the
 * target ids: an explicit id wins, then the list selection, then the conversation open in the
 * detail pane. In search mode the folder id comes from the search option; otherwise it comes from
 * the given folder. It then branches on the toolbar id. Most branches build a MessageActionOption
 * and attach a MessageGroupOption only when isSingleAction is false, then call an interactor built
 * from ServiceLocator. The dialog and progress components suspend the caller until the user
 * answers or the work ends, and results reach the user as toasts, often with an undo action.
 */
package so.rework.app.data.controller

import androidx.compose.ui.graphics.Color
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.add
import app.rendavan.desktop.desktop.generated.resources.add_important_sender
import app.rendavan.desktop.desktop.generated.resources.add_important_sender_summary
import app.rendavan.desktop.desktop.generated.resources.ai_reply_draft_summary
import app.rendavan.desktop.desktop.generated.resources.ai_reply_draft_title
import app.rendavan.desktop.desktop.generated.resources.collect_export_emails
import app.rendavan.desktop.desktop.generated.resources.confirm_permanent_delete_message_one
import app.rendavan.desktop.desktop.generated.resources.confirm_permanent_delete_message_other_arg
import app.rendavan.desktop.desktop.generated.resources.conversation_archived
import app.rendavan.desktop.desktop.generated.resources.conversation_deleted
import app.rendavan.desktop.desktop.generated.resources.conversation_junked
import app.rendavan.desktop.desktop.generated.resources.conversation_label_changed
import app.rendavan.desktop.desktop.generated.resources.conversation_moved
import app.rendavan.desktop.desktop.generated.resources.conversation_not_junked
import app.rendavan.desktop.desktop.generated.resources.export_email_done
import app.rendavan.desktop.desktop.generated.resources.exported_email_progress
import app.rendavan.desktop.desktop.generated.resources.exporting_email
import app.rendavan.desktop.desktop.generated.resources.forward_as_attachment
import app.rendavan.desktop.desktop.generated.resources.forward_as_attachment_failed
import app.rendavan.desktop.desktop.generated.resources.ic_toolbar_info
import app.rendavan.desktop.desktop.generated.resources.loading
import app.rendavan.desktop.desktop.generated.resources.loading_create_ai_reply
import app.rendavan.desktop.desktop.generated.resources.loading_forward_as_attachment
import app.rendavan.desktop.desktop.generated.resources.loading_send_again
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.remove_button
import app.rendavan.desktop.desktop.generated.resources.remove_important_sender
import app.rendavan.desktop.desktop.generated.resources.remove_important_sender_summary
import app.rendavan.desktop.desktop.generated.resources.send_again_failed_message
import app.rendavan.desktop.desktop.generated.resources.send_again_failed_title
import app.rendavan.desktop.desktop.generated.resources.undo
import app.rendavan.desktop.desktop.generated.resources.updating
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.interactor.message.ExportEmailInteractor
import com.ninefolders.hd3.data.interactor.message.ForwardAsAttachmentInteractor
import com.ninefolders.hd3.data.interactor.message.SendAgainInteractor
import com.ninefolders.hd3.data.interactor.message.action.ArchiveMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.ChangeCategoryInteractor
import com.ninefolders.hd3.data.interactor.message.action.DeleteMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.FollowActionInteractor
import com.ninefolders.hd3.data.interactor.message.action.ImportantMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MarkAsReadOrUnReadInteractor
import com.ninefolders.hd3.data.interactor.message.action.MarkReadWhenOpeningEmailInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveToJunkMessageInteractor
import com.ninefolders.hd3.data.interactor.message.action.MoveToNotJunkMessageInteractor
import com.ninefolders.hd3.data.message.DeleteEmailStateStore
import com.ninefolders.hd3.domain.debug.NPDebug
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.interactor.interactors.PriorityInboxChangeInteractor
import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.manager.AppChangeNotifier
import com.ninefolders.hd3.domain.manager.FileManager
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.MessageActionOption
import com.ninefolders.hd3.domain.model.MessageArchiveOrJunkStatus
import com.ninefolders.hd3.domain.model.MessageGroupOption
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.ToastAction
import com.ninefolders.hd3.domain.model.ToastActionType
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import com.ninefolders.hd3.domain.model.ToastDuration
import com.ninefolders.hd3.domain.model.TrashAction
import com.ninefolders.hd3.domain.model.UndoAction
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Category
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.ConversationItemType
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.platform.cypher.file.EMLIFile
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.ninefolders.hd3.domain.repository.WorkspaceRepository
import com.rework.foundation.model.ai.AiReply
import com.rework.foundation.model.ai.AiSignature
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import so.rework.app.data.ServiceLocator
import so.rework.app.extension.forwardSubject
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.DrawableValue
import so.rework.app.ui.model.MessagePane
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.model.selection.ConversationSelectionSet
import so.rework.app.ui.model.store.AiStateStore
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.base.view.dialog.AddImportantSenderDialogView
import so.rework.app.ui.screens.base.view.dialog.AiReplyDialogView
import so.rework.app.ui.screens.compose.ReplyOrReplyAllRecipients
import so.rework.app.ui.screens.mail.MailStateStore
import so.rework.app.ui.windows.AppRouter
import so.rework.app.ui.windows.ComposeWindowArg
import so.rework.app.ui.windows.MailViewerWindowArg

/**
 * Dispatches email toolbar actions to interactors, dialogs and windows. Nullable collaborators
 * such as appRouter, stateStore and aiStateStore make the matching steps do nothing when absent.
 *
 * Most callbacks and stores are nullable or default to no-ops, so one controller can serve screens
 * that provide only some of them.
 */
class EmailActionController(
    /**
     * The set of selected email conversations in the list pane.
     *
     * When empty, actions implicitly apply to [selection].
     * When non-empty, actions apply to all selected conversations.
     */
    private val conversationSelectionSet: ConversationSelectionSet,
    private val confirmDialogComponent: UserActionDialogComponent,
    val progressComponent: ProgressBehaviorComponent,
    val appRouter: AppRouter? = null,
    /**
     * The message pane currently shown, if any.
     */
    private val selection: StateFlow<MessagePane?>? = null,
    private val isSearchMode: () -> Boolean,
    val screenType: ScreenType,
    private val isConversation: Boolean = true,
    private val refreshSync: (suspend () -> Unit)? = null,
    private val stateStore: MailStateStore? = null,
    val messageStateStore: DeleteEmailStateStore? = null,
    private val aiStateStore: AiStateStore? = null,
    private val onShowArchiveOrJunkStatus: ((accountId: Int, messageArchiveOrJunkStatus: MessageArchiveOrJunkStatus) -> Unit)? = null,
    val onDismissParentWindow: (suspend () -> Unit)? = null,
    private val onMove: ((conversationIds: List<ConversationItemId>, isCopy: Boolean) -> Unit)? = null,
    private val onCategory: (suspend (accountId: Long, conversationIds: List<ConversationItemId>, parentCategoryId: Boolean, removeAllCategories: Boolean) -> Unit)? = null,
    private val onClearSelection: (() -> Unit)? = null,
    private val onNextEmail: suspend (ConversationItemId) -> Unit = { cid -> },
    private val onPreviousEmail: suspend (ConversationItemId) -> Unit = { cid -> },
) {
    // These are read from ServiceLocator when the controller is constructed, so ServiceLocator
    // must be set up before any controller is created.
    val accountRepository: AccountRepository = ServiceLocator.accountRepository
    val conversationRepository: ConversationRepository = ServiceLocator.conversationRepository
    private val appNotifyChangeManager: AppChangeNotifier = ServiceLocator.appChangeNotifier
    private val messageRepository: MessageRepository = ServiceLocator.messageRepository
    val aiIntelligenceController: AiIntelligenceController = ServiceLocator.aiIntelligenceController
    private val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository
    private val workspaceRepository: WorkspaceRepository = ServiceLocator.workspaceRepository
    private val fileManager: FileManager = ServiceLocator.fileManager

    // A non-empty list selection always wins, even when a detail pane is open. With an empty
    // selection, only a Details pane gives an id, and then exactly one. A null flow, a null pane
    // or any other pane kind gives an empty list. Example: three selected rows give three ids,
    // whatever the pane shows.
    private fun collectionMessageIds(): List<ConversationItemId> {
        return if (conversationSelectionSet.isEmpty()) {
            val messagePane = selection?.value
            if (messagePane is MessagePane.Details) {
                listOf(messagePane.conversation.id)
            } else {
                emptyList()
            }
        } else {
            conversationSelectionSet.values().map { it.id }
        }
    }

    // Runs the toolbar action [menu] on the given message or on the current selection.
    suspend fun onMenuAction(folder: Folder, menu: EmailToolbarAction, conversationItemId: ConversationItemId?): Boolean {
        // An explicit id, for example from a row's own toolbar, replaces the selection and gives a
        // one-element list.
        val messageIds = conversationItemId?.let { listOf(conversationItemId) } ?: collectionMessageIds()
        // In search mode the action is refused (false) before any branch runs when the search
        // state is not a MailSearchState or its search option has no folder. Outside search mode
        // the folder argument is used as is.
        val folderId = if (isSearchMode()) {
            // 전문 검색
            val searchOption =
                stateStore?.searchState?.value?.let { it as? SearchState.MailSearchState }?.searchOption
                    ?: return false
            searchOption.folder?.id ?: return false
        } else {
            folder.id
        }
        // Branches that do not return on their own fall through to the final return true. A
        // toolbar id not listed here throws through NPDebug.notImplemented().
        when (menu.toolbarId) {
            EmailToolbarId.ChangeToOther,
            EmailToolbarId.ChangeToImportant -> {
                // Changing a sender's inbox needs a single message. No id or more than one id
                // returns false.
                if (messageIds.size != 1) return false
                // A missing message or a message without a from address returns false before any
                // dialog is shown.
                val message = messageRepository.getMessage(messageIds[0].rawId) ?: return false
                val sender = message.fromAddress ?: return false

                // The interactor is built now but only invoked after the user confirms with Ok.
                val interactor = PriorityInboxChangeInteractor(ServiceLocator)
                // The outer branch admits only these two ids, so the inner else cannot be reached
                // here.
                val focusedInbox = when (menu.toolbarId) {
                    EmailToolbarId.ChangeToOther -> FocusedInbox.InboxOther
                    EmailToolbarId.ChangeToImportant -> FocusedInbox.InboxImportant
                    else -> null
                } ?: return false

                // userAction is assigned on every path below. aiAction and aiSignature change only
                // on the signature-AI path and otherwise stay false and null.
                val userAction: DialogUserAction
                var aiAction = false
                var aiSignature: AiSignature? = null

                if (focusedInbox == FocusedInbox.InboxImportant) {
                    // Important에 추가
                    val enableSignatureAi = ServiceLocator.workspaceRepository.provision?.enableSignatureAi ?: false
                    userAction = if (enableSignatureAi) {
                        // The view gets a lambda that asks aiIntelligenceController for a
                        // signature of this message. Its check and aiSignature states are read
                        // after the dialog closes.
                        val view = AddImportantSenderDialogView {
                            aiIntelligenceController.generateSignature(message.id)
                        }
                        val dialogInfo = DialogInfo(
                            title = StringValue(text = getString(Res.string.add_important_sender)),
                            text = StringValue(
                                text = getString(Res.string.add_important_sender_summary, sender)
                            ),
                            icon = DrawableValue(Res.drawable.ic_toolbar_info, Color(0xFF007AFF)),
                            positive = Res.string.add,
                            additionalView = view
                        )
                        // Suspends until the user answers the dialog.
                        val result = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)
                        // These values are read whatever the user answered, but they are only used
                        // after an Ok below.
                        aiAction = view.check.value
                        aiSignature = view.aiSignature.value
                        result
                    } else {
                        val dialogInfo = DialogInfo(
                            title = StringValue(text = getString(Res.string.add_important_sender)),
                            text = StringValue(
                                text = getString(Res.string.add_important_sender_summary, sender)
                            ),
                            icon = DrawableValue(Res.drawable.ic_toolbar_info, Color(0xFF007AFF)),
                            positive = Res.string.add
                        )
                        // This dialog has the same title, text and icon as the signature-AI one,
                        // but no extra view.
                        confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)
                    }
                } else {
                    // InboxOther에 추가
                    val dialogInfo = DialogInfo(
                        title = StringValue(text = getString(Res.string.remove_important_sender)),
                        text = StringValue(
                            text = getString(Res.string.remove_important_sender_summary, sender)
                        ),
                        icon = DrawableValue(Res.drawable.ic_toolbar_info, Color(0xFF007AFF)),
                        positive = Res.string.remove_button
                    )
                    // Moving the sender to the other inbox uses the remove wording and offers no
                    // AI option.
                    userAction = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)
                }

                // Any answer other than Ok returns false, and nothing has been changed at this
                // point.
                if (userAction != DialogUserAction.Ok) return false

                // The priority change runs first. The signature is saved only when the box was
                // checked and a signature exists. coroutineScope returns only after everything
                // started inside it has finished.
                coroutineScope {
                    interactor(message.accountKey, sender, focusedInbox)
                    // The var is copied into a val so that the null check covers the saveSignature
                    // call.
                    val signature = aiSignature
                    if (aiAction && signature != null) {
                        aiIntelligenceController.saveSignature(sender, signature)
                    }
                }
                return true
            }
            EmailToolbarId.FollowUp,
            EmailToolbarId.FollowClear -> {
                // FollowUp maps to 1 and FollowClear to 0. The same value decides updateGroup
                // below.
                val followState = when (menu.toolbarId) {
                    EmailToolbarId.FollowUp -> 1
                    EmailToolbarId.FollowClear -> 0
                    else -> throw NPDebug.notImplemented()
                }
                val interactor = FollowActionInteractor(ServiceLocator)
                // Setting a follow-up always counts as single, so it never carries a group option.
                // Clearing one on parent items does carry a group option. Example: two parent rows
                // with FollowUp give groupOption null. With FollowClear they give a
                // MessageGroupOption with updateGroup true.
                var singleAction = isSingleAction(messageIds)
                if (!singleAction) {
                    if (followState == 1) {
                        singleAction = true
                    }
                }
                val updateGroup = followState == 0
                // The interactor's result is not checked, and updateUI is false. The branch
                // reaches the final return true.
                interactor.invoke(
                    messageIds = messageIds.toRawIds(),
                    followState = followState,
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            MessageGroupOption(
                                updateGroup = updateGroup,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = false
                    )
                )
            }
            EmailToolbarId.ReplyAll,
            EmailToolbarId.Reply -> {
                // A reply needs exactly one target. Zero or several return false.
                if (messageIds.size != 1) return false
                // When the preference is on, the AI draft dialog comes first. Cancelling it, or
                // having the preference off, gives a null aiReply, but the compose window still
                // opens.
                val aiReply = if (preferenceRepository.showAiReply) showAiReplyDialog(messageIds.first()) else null
                val composeType = when (menu.toolbarId) {
                    EmailToolbarId.ReplyAll -> ComposeType.ReplyAll
                    EmailToolbarId.Reply -> ComposeType.Reply
                    else -> throw NPDebug.shouldNotBeHere()
                }
                // An explicit id's account wins over the folder's account.
                val accountId = conversationItemId?.accountId ?: folder.accountId
                // The message id for compose comes from the explicit id or from the pane's current
                // message, not from messageIds. If neither exists, the branch returns false.
                val currentMsgId = conversationItemId?.rawId ?: selection?.value?.currentMessageId ?: return false
                // With no router, no window opens, but the parent is still dismissed and the
                // result is true.
                appRouter?.showCompose(
                    ComposeWindowArg(
                        composeType,
                        false,
                        currentMsgId,
                        accountId,
                        aiReply = aiReply
                    )
                )
                // Called after compose is requested, so a hosting window closes only once the
                // reply is under way.
                onDismissParentWindow?.invoke()
            }
            EmailToolbarId.MarkAsUnRead,
            EmailToolbarId.MarkAsRead -> {
                // The mark-read and mark-unread actions share one path. The only difference is the
                // read flag, which also sets updateGroup.
                val interactor = MarkAsReadOrUnReadInteractor(ServiceLocator)
                val singleAction = isSingleAction(messageIds)
                val updateRead = menu.toolbarId == EmailToolbarId.MarkAsRead
                interactor.invoke(
                    conversationIds = messageIds.toRawIds(),
                    read = updateRead,
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            // updateGroup follows the read flag. Example: marking two parent rows
                            // read passes updateGroup true. Marking them unread passes updateGroup
                            // false, with the same folder id.
                            MessageGroupOption(
                                updateGroup = updateRead,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = false
                    )
                )
            }
            EmailToolbarId.ExportMail -> {
                // menu.argument must be the target File, or the branch returns false.
                val file = menu.argument as? File ?: return false

                // 기존 파일이 있다면 삭제하고 작업을 시작한다.
                file.delete()

                // The interactor is kept outside the loading block because its report is read
                // after the job ends.
                val interactor = ExportEmailInteractor(ServiceLocator)
                val appChangeNotifier = ServiceLocator.appChangeNotifier

                val title = getString(Res.string.exporting_email)
                var exportCount = 0
                var totalCount = 0
                var lastRefreshTime = 0L
                // launchLoading returns the job at once. The job is joined below, and its
                // cancelled state decides whether a toast is shown.
                val job = progressComponent.launchLoading(
                    title = title,
                    text = getString(Res.string.collect_export_emails),
                    hasButton = true,
                ) {
                    // The callback runs once per exported item, with that item's id and a progress
                    // value.
                    interactor(
                        messageIds = messageIds.toRawIds(),
                        file = file,
                        onBeginCollection = {}
                    ) { itemId, progress ->
                        LogTimber.i("Export. [progress:%d] [itemId:%d] ", progress, itemId)
                        // Each callback adds one. A throttled refresh then overwrites this count
                        // with the reported progress value.
                        exportCount++

                        val nowTime = System.currentTimeMillis()
                        // The progress text is refreshed at most once per second. Because
                        // lastRefreshTime starts at 0, the first callback always refreshes.
                        // Callbacks in the next 1000 ms only increment exportCount.
                        if (lastRefreshTime + 1_000L < nowTime) {
                            lastRefreshTime = nowTime
                            exportCount = progress
                            // The total is the number of target ids, not a count reported by the
                            // interactor.
                            totalCount = messageIds.size

                            // The label refers to the loading scope here, so the update goes to
                            // this progress window.
                            this@launchLoading.updateInfo(
                                text = getString(
                                    Res.string.exported_email_progress,
                                    exportCount,
                                    totalCount
                                )
                            )
                        }
                    }
                }
                // Waits for the export. Any exception from joining or reporting is logged, and the
                // branch then returns true.
                try {
                    job.join()

                    // A cancelled export returns true with no completion toast.
                    if (job.isCancelled) {
                        LogTimber.i("Exported has canceled")
                        return true
                    }

                    // The success and failed counts are atomic counters and are read only after
                    // the job has finished.
                    val report = interactor.getReportData()
                    LogTimber.i("Export has finished. [exportCount:%d, successCount:%d, failedCount:%d] ", exportCount, report.successCount.get(), report.failedCount.get() )

                    // The toast shows exportCount as it stood after the last callback, and it is
                    // tied to this controller's screenType.
                    appChangeNotifier.notifyMailToastMessage(
                        ToastBarState(
                            type = ToastBarType.Message,
                            messageText = getString(Res.string.export_email_done, exportCount)
                        ),
                        screen = screenType
                    )
                } catch (e: Exception) {
                    LogTimber.wtf(e)
                }
            }
            EmailToolbarId.UpdateLabels -> {
                val interactor = ChangeCategoryInteractor(ServiceLocator)
                val singleAction = isSingleAction(messageIds)
                // menu.argument must hold the chosen categories as a list.
                val categories = menu.argument as List<Category>
                // The ids the change reached are kept so the undo can restore exactly those
                // messages.
                val changedIds = interactor.invoke(
                    conversationIds = messageIds.toRawIds(),
                    categories = categories,
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            MessageGroupOption(
                                updateGroup = true,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = true
                    )
                )
                val undoAction = object : UndoAction {
                    override suspend fun undo() {
                        // Undo restores the categories of every message the change reached.
                        conversationRepository.undoCategories(changedIds)
                    }
                }
                // The count in the toast is the number of target ids, which can differ from the
                // size of changedIds.
                undoToastMessage(
                    message = getString(Res.string.conversation_label_changed, messageIds.size),
                    undoAction = undoAction
                )
            }
            EmailToolbarId.ShowLabels -> {
                // The third argument, declared parentCategoryId, receives the single-action flag.
                val singleAction = isSingleAction(messageIds)
                // The account comes from the first target. No target returns false.
                val accountId = messageIds.firstOrNull()?.accountId ?: return false
                // The category UI callback runs on the Main dispatcher. Its last argument is true
                // exactly when no explicit id was given.
                withContext(Dispatchers.Main) {
                    onCategory?.invoke(accountId, messageIds, singleAction, conversationItemId == null)
                }
            }
            EmailToolbarId.MarkAsReadWhenOpen -> {
                val interactor = MarkReadWhenOpeningEmailInteractor(ServiceLocator)
                // Only the first target id is used. An empty list returns false.
                val messageId = messageIds.toRawIds().firstOrNull() ?: return false
                // The interactor's own result becomes the method's result.
                return interactor(messageId)
            }
            EmailToolbarId.MoveToJunk -> {
                val interactor = MoveToJunkMessageInteractor(ServiceLocator)
                val singleAction = isSingleAction(messageIds)
                // The ids are passed as a set, so duplicates collapse.
                val result = interactor(
                    messageIds = messageIds.toSet(),
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            MessageGroupOption(
                                updateGroup = false,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = true
                    )
                )
                // Success shows a toast whose undo action has no uiAction and closes the parent
                // window. Any other status is handed to the status callback.
                if (result == MessageArchiveOrJunkStatus.Success) {
                    undoToastMessage(
                        message = getString(Res.string.conversation_junked, messageIds.size)
                    )
                    onDismissParentWindow?.invoke()
                } else {
                    onShowArchiveOrJunkStatus?.invoke(7, result)
                }
            }
            EmailToolbarId.MoveToArchive -> {
                val interactor = ArchiveMessageInteractor(ServiceLocator)
                val singleAction = isSingleAction(messageIds)
                // This interactor takes the ConversationItemId list itself, not raw ids.
                val result = interactor(
                    conversationIds = messageIds,
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            MessageGroupOption(
                                updateGroup = false,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = true
                    ))
                // Same outcome handling as junk: a toast and a dismiss on Success, otherwise the
                // status goes to the callback with its own constant.
                if (result == MessageArchiveOrJunkStatus.Success) {
                    undoToastMessage(
                        message = getString(Res.string.conversation_archived, messageIds.size)
                    )
                    onDismissParentWindow?.invoke()
                } else {
                    onShowArchiveOrJunkStatus?.invoke(13, result)
                }
            }
            EmailToolbarId.AISummaryAndOrganize,
            EmailToolbarId.ForceAISummaryAndOrganize -> {
                // A null argument returns false. Otherwise the argument must be an AiFeature,
                // which becomes a one-element request list.
                val requestAiList = when (menu.argument) {
                    null -> null
                    else -> listOf(menu.argument as AiFeature)
                } ?: return false
                // With no aiStateStore nothing runs, yet the branch still returns true.
                aiStateStore?.executeJob(
                    toolbarId = menu.toolbarId,
                    conversationIds = messageIds,
                    requestAiList = requestAiList
                )
                return true
            }
            EmailToolbarId.Important,
            EmailToolbarId.ImportantClear -> {
                val interactor = ImportantMessageInteractor(ServiceLocator)
                // Unlike the other branches, single here depends only on the mode. In conversation
                // mode even child items get a group option, with updateGroup true.
                val singleAction = !isConversation
                // The account comes from the first target, or from the folder when there is no
                // target.
                val accountId = messageIds.firstOrNull()?.accountId ?: folder.accountId
                interactor(
                    accountId = accountId,
                    messageIds = messageIds.toRawIds(),
                    important = menu.toolbarId == EmailToolbarId.Important,
                    option = MessageActionOption(
                        groupOption = if (singleAction) {
                            null
                        } else {
                            MessageGroupOption(
                                updateGroup = true,
                                updateThreading = false,
                                updateMeetingMessage = false,
                                folderId = folderId
                            )
                        },
                        folderId = folderId,
                        confirmFailure = false,
                        updateUI = true
                    )
                )
            }
            EmailToolbarId.MoveDownMail -> {
                // Moving to the next or previous mail needs exactly one target. The default
                // callbacks do nothing.
                if (messageIds.size != 1) return false
                val conversationId = messageIds.get(0)
                onNextEmail(conversationId)
            }
            EmailToolbarId.MoveUpMail -> {
                if (messageIds.size != 1) return false
                val conversationId = messageIds.get(0)
                onPreviousEmail(conversationId)
            }
            EmailToolbarId.PermanentlyDelete -> {
                // With no targets, false is returned before any dialog is shown.
                if (messageIds.isEmpty()) return false

                val messageIdsRaw = messageIds.toRawIds()

                // The text switches on the raw id count. Example: three ids use the plural string
                // with 3, and one id uses the singular string.
                val dialogInfo = DialogInfo(
                    title = null,
                    text = StringValue(
                        text = if (messageIdsRaw.size > 1) getString(Res.string.confirm_permanent_delete_message_other_arg, messageIdsRaw.size)
                        else getString(Res.string.confirm_permanent_delete_message_one)
                    )
                )
                val resultDialog = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)
                val canAction = resultDialog == DialogUserAction.Ok

                // Cancelling skips the delete and the dismiss, but the branch still returns true
                // through the end of the method.
                if (canAction) {
                    val singleAction = isSingleAction(messageIds)
                    // messageStateStore may be null and is passed through to the interactor.
                    val interactor = DeleteMessageInteractor(ServiceLocator, messageStateStore)
                    interactor(
                        messages = messageIdsRaw,
                        option = MessageActionOption(
                            groupOption = if (singleAction) null
                                else MessageGroupOption(
                                    updateGroup = false,
                                    updateMeetingMessage = false,
                                    updateThreading = false,
                                    folderId = folderId
                                ),
                            folderId = folderId,
                            action = TrashAction.PermanentlyDelete,
                            confirmFailure = false,
                            updateUI = false
                        )
                    )
                    onDismissParentWindow?.invoke()
                }
            }
            EmailToolbarId.Delete -> {
                if (messageIds.isEmpty()) return false
                val singleAction = isSingleAction(messageIds)
                // The repository decides whether this delete needs confirmation. A confirmed
                // delete runs with updateUI false and shows no undo. An unconfirmed one runs with
                // updateUI true and offers undo.
                val showDialog = isShowConfirm(messageIds)
                val messageIdsRaw = messageIds.toRawIds()

                val result = if (showDialog) {
                    val dialogInfo = DialogInfo(
                        title = null,
                        text = StringValue(
                            text = if (messageIdsRaw.size > 1) getString(Res.string.confirm_permanent_delete_message_other_arg, messageIdsRaw.size)
                                else getString(Res.string.confirm_permanent_delete_message_one)
                        )
                    )
                    val resultDialog = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)
                    resultDialog == DialogUserAction.Ok
                } else true

                // A cancelled dialog returns false and nothing is deleted.
                if (!result) return false

                val interactor = DeleteMessageInteractor(ServiceLocator, messageStateStore)
                // The ids the interactor reports as deleted are what undo restores.
                val deletedIds = interactor(
                    messages = messageIdsRaw,
                    option = MessageActionOption(
                        groupOption = if (singleAction) null
                        else MessageGroupOption(
                            updateGroup = false,
                            updateMeetingMessage = false,
                            updateThreading = false,
                            folderId = folderId
                        ),
                        folderId = folderId,
                        action = TrashAction.MoveToTrash,
                        confirmFailure = false,
                        updateUI = !showDialog
                    )
                )

                if (!showDialog)  {
                    val undoAction = object : UndoAction {
                        override suspend fun undo() {
                            // With no messageStateStore the undo does nothing.
                            messageStateStore?.undoDelete(deletedIds)
                        }
                    }
                    undoToastMessage(
                        message = getString(Res.string.conversation_deleted, messageIds.size),
                        undoAction = undoAction
                    )
                }

                // The parent is dismissed after every delete that ran, with or without a dialog.
                onDismissParentWindow?.invoke()
            }
            EmailToolbarId.NewMail -> {
                // Opens a blank compose window for the folder's account. The targets are not used.
                appRouter?.showCompose(
                    accountId = folder.accountId
                )
            }
            EmailToolbarId.Forward -> {
                // Only several targets are refused. No target still works when an explicit id or
                // the pane supplies the current message.
                if (messageIds.size > 1) return false
                val accountId = conversationItemId?.accountId ?: folder.accountId
                val currentMsgId = conversationItemId?.rawId ?: selection?.value?.currentMessageId ?: return false
                appRouter?.showCompose(
                    ComposeWindowArg(
                        ComposeType.Forward,
                        false,
                        currentMsgId,
                        accountId
                    )
                )
                onDismissParentWindow?.invoke()
            }
            EmailToolbarId.Move -> {
                // The move UI callback runs on Main. The argument declared isCopy receives true
                // exactly when no explicit id was given.
                withContext(Dispatchers.Main) {
                    onMove?.invoke(messageIds, conversationItemId == null)
                }
            }
            EmailToolbarId.Sync -> {
                // A null refreshSync makes this a no-op that returns true.
                refreshSync?.invoke()
            }
            EmailToolbarId.ForwardAsAttachment -> {
                // Forwarding as an attachment needs exactly one target, and its account is used
                // for both the interactor and compose.
                if (messageIds.size != 1) return false
                val accountId = messageIds[0].accountId
                val interactor = ForwardAsAttachmentInteractor(accountId, ServiceLocator)
                var emlFile: EMLIFile? = null

                // The interactor hands back the EML file through a callback. The file is read only
                // after loading returns.
                progressComponent.loading(
                    title = getString(Res.string.forward_as_attachment),
                    text = getString(Res.string.loading_forward_as_attachment),
                    delay = 500
                ) {
                    interactor(
                        messageIds = messageIds
                    ) { file -> emlFile = file }
                }

                // With a file, compose opens as a new mail with a forward subject built from the
                // file's raw name, or an empty subject when the name is null. Without a file, a
                // short failure toast is shown.
                if (emlFile != null) {
                    val subject = emlFile?.rawName?.let { forwardSubject(it) } ?: ""
                    appRouter?.showCompose(
                        ComposeWindowArg(
                            ComposeType.New,
                            false,
                            -1L,
                            accountId,
                            subject = subject,
                            attachments = emlFile?.let { listOf(it) } ?: emptyList()
                        )
                    )
                } else {
                    appNotifyChangeManager.notifyMailToastMessage(
                        ToastBarState(
                            type = ToastBarType.Message,
                            messageText = getString(Res.string.forward_as_attachment_failed),
                            duration = ToastDuration.Short
                        )
                    )
                }
            }
            EmailToolbarId.Open -> {
                if (messageIds.size != 1) return false
                val conversationId = messageIds.first().rawId
                // A conversation that cannot be found returns true without opening a viewer.
                val conversation = conversationRepository.getSingleConversation(conversationId) ?: return true
                appRouter?.showMailViewer(
                    MailViewerWindowArg(
                        conversation.accountId,
                        conversation,
                        emptyList()
                    )
                )
            }
            EmailToolbarId.NotJunk -> {
                if (messageIds.isEmpty()) return false
                // Non-Gmail compliance accounts move messages sender by sender. Everything else
                // goes through the not-junk interactor. The account comes from the first target.
                val isGmail = isGmail(folder, messageIds)
                val account = accountRepository.getAccount(messageIds.first().accountId)
                if (!isGmail && account?.isCompliance == true) {
                    // 개별 처리
                    // 각 메시지별로 따로 처리해야 한다.
                    val fromAddresses = messageIds.mapNotNull {
                        // One lookup per target. Senders are deduplicated exactly as written, so
                        // addresses that differ only in case stay separate.
                        conversationRepository.getSingleConversation(it.rawId)?.fromAddress
                    }.distinct()

                    // No sender found returns false before any progress is shown.
                    if (fromAddresses.isEmpty()) return false

                    progressComponent.loading(
                        title = getString(Res.string.loading),
                        delay = 500
                    ) {
                        // The result is only logged. Success and failure both reach return true.
                        supportNotJunkTask(fromAddresses, messageIds, folder)
                            .onSuccess {
                                LogTimber.i("Result [success]")
                            }
                            .onFailure {
                                LogTimber.wtf(it)
                            }
                    }
                    return true
                } else {
                    val interactor = MoveToNotJunkMessageInteractor(ServiceLocator)
                    val singleAction = isSingleAction(messageIds)
                    // This path uses the folder's account, not the account of the first message.
                    val accountId = folder.accountId
                    val result = interactor(
                        accountId = accountId,
                        messageIds = messageIds.toRawIds(),
                        option = MessageActionOption(
                            groupOption = if (singleAction) {
                                null
                            } else {
                                MessageGroupOption(
                                    updateGroup = false,
                                    updateThreading = false,
                                    updateMeetingMessage = false,
                                    folderId = folderId
                                )
                            },
                            folderId = folderId,
                            confirmFailure = false,
                            updateUI = true
                        )
                    )
                    // Only success gives a toast and a dismiss. A false result changes nothing in
                    // the UI.
                    if (result) {
                        undoToastMessage(
                            message = getString(Res.string.conversation_not_junked, messageIds.size)
                        )
                        onDismissParentWindow?.invoke()
                    }
                }
            }
            EmailToolbarId.NewEmailWithRecipients -> {
                // menu.argument must be a Long message id. A missing conversation, account or
                // router returns false.
                val messageId = menu.argument as? Long ?: return false
                // The lookups run on IO. return@withContext ends only this block, and its value
                // becomes the method's result.
                return withContext(Dispatchers.IO) {
                    val conversation = conversationRepository.getMessage(messageId)
                        ?: return@withContext false
                    val account = accountRepository.getAccount(conversation.accountId)
                        ?.toUiMapper()
                        ?: return@withContext false

                    // Reply-all recipients are worked out for the stored message. The first
                    // element of the pair fills To and the second fills Cc, with nulls removed.
                    val recipients = ReplyOrReplyAllRecipients(account, conversation)

                    val replyAllTo = recipients.getRecipients(
                        composeType = ComposeType.ReplyAll
                    )

                    // With no router the safe call yields null, so the branch returns false.
                    appRouter?.showCompose(ComposeWindowArg(
                        ComposeType.New,
                        false,
                        -1L,
                        account.id,
                        to = replyAllTo.first.filterNotNull(),
                        cc = replyAllTo.second.filterNotNull()
                    )) ?: return@withContext false

                    return@withContext true
                }
            }
            EmailToolbarId.SendAgain -> {
                if (messageIds.size != 1) return false
                val currentMsgId = messageIds.first()
                // A Long argument replaces only the raw id. The copy keeps the account and item
                // type of the selected id.
                val messageId = if (menu.argument is Long) {
                    currentMsgId.copy(rawId = menu.argument as Long)
                } else {
                    currentMsgId
                }

                // isFailure ends up as the last value the interactor reported through
                // updateFailureState.
                val interactor = SendAgainInteractor(ServiceLocator)

                // true 이면 실패
                var isFailure = false
                progressComponent.loading(
                    title = getString(Res.string.loading_send_again),
                    delay = 500
                ) {
                    interactor.invoke(
                        messageId = messageId,
                        updateFailureState = {
                            isFailure = it
                        }
                    )
                }

                // Success returns true at once. A failure shows an information dialog whose answer
                // is ignored, then also returns true.
                if (!isFailure) return true

                val dialogInfo = DialogInfo(
                    title = StringValue(text = getString(Res.string.send_again_failed_title)),
                    text = StringValue(text = getString(Res.string.send_again_failed_message)),
                    positive = Res.string.ok
                )

                confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)

                return true
            }
            EmailToolbarId.ReportJunk -> {
                if (messageIds.isEmpty()) return false
                // Same split as NotJunk: non-Gmail compliance accounts go sender by sender, and
                // everything else uses the junk interactor.
                val isGmail = isGmail(folder, messageIds)
                val account = accountRepository.getAccount(messageIds.first().accountId)
                if (!isGmail && account?.isCompliance == true) {
                    // 개별 처리
                    // 각 메시지별로 따로 처리해야 한다.
                    val fromAddresses = messageIds.mapNotNull {
                        conversationRepository.getSingleConversation(it.rawId)?.fromAddress
                    }.distinct()

                    // No sender found returns false.
                    if (fromAddresses.isEmpty()) return false

                    progressComponent.loading(
                        title = getString(Res.string.updating),
                        delay = 500
                    ) {
                        supportReportJunkTask(fromAddresses, messageIds, folder)
                            .onSuccess {
                                LogTimber.i("Result [success]")
                            }
                            .onFailure {
                                LogTimber.wtf(it)
                                // When the sender task fails, the callback always receives
                                // NoToBeSupported, whatever the failure was.
                                onShowArchiveOrJunkStatus?.invoke(
                                    7,
                                    MessageArchiveOrJunkStatus.NoToBeSupported
                                )
                            }
                    }
                } else {
                    val interactor = MoveToJunkMessageInteractor(ServiceLocator)
                    val singleAction = isSingleAction(messageIds)
                    // The ids are passed as a set, and the status is handled as in MoveToJunk.
                    val result = interactor(
                        messageIds = messageIds.toSet(),
                        option = MessageActionOption(
                            groupOption = if (singleAction) {
                                null
                            } else {
                                MessageGroupOption(
                                    updateGroup = false,
                                    updateThreading = false,
                                    updateMeetingMessage = false,
                                    folderId = folderId
                                )
                            },
                            folderId = folderId,
                            confirmFailure = false,
                            updateUI = true
                        )
                    )
                    if (result == MessageArchiveOrJunkStatus.Success) {
                        undoToastMessage(
                            message = getString(Res.string.conversation_junked, messageIds.size)
                        )
                        onDismissParentWindow?.invoke()
                    } else {
                        onShowArchiveOrJunkStatus?.invoke(7, result)
                    }
                }
            } else -> throw NPDebug.notImplemented()
        }
        // Reached by every branch that does not return early, including those whose interactor
        // result is not checked.
        return true
    }


    // In a combined mailbox the messages decide: Gmail only when they all share one Gmail account.
    private fun isGmail(
        folder: Folder,
        messageIds: List<ConversationItemId>
    ): Boolean {
        // In a combined mailbox, the answer is the account's Gmail protocol flag only when every
        // id has the same account. Mixed accounts, an empty list or a missing account give false.
        // Example: ids from accounts 4 and 4 check account 4; ids from 4 and 5 give false.
        if (VirtualMailbox.isCombinedAccountId(folder.accountId)) {
            val accountIds = messageIds.map { it.accountId }
            return if (accountIds.toSet().size == 1) {
                val account = accountRepository.getAccount(messageIds.first().accountId)
                account?.isGmailProtocolType ?: false
            } else {
                false
            }
        } else {
            return folder.isGmail()
        }
    }

    // Shows the AI draft dialog with its extra view. On Ok, it builds the reply inside a loading
    // indicator through the view, passing this controller and the item id. Any other answer
    // returns null without loading anything.
    private suspend fun showAiReplyDialog(itemId: ConversationItemId): AiReply? {
        val additionalView = AiReplyDialogView()
        val dialogInfo = DialogInfo(
            icon = DrawableValue(Res.drawable.ic_toolbar_info, tintColor = Color(0xFF2DB414)),
            title = StringValue(
                text = getString(Res.string.ai_reply_draft_title)
            ),
            text = StringValue(
                text = getString(Res.string.ai_reply_draft_summary)
            ),
            positive = Res.string.ok,
            additionalView = additionalView
        )
        val action = confirmDialogComponent.showUserActionDialogAndWait(dialogInfo)

        val result: AiReply? = if (action == DialogUserAction.Ok) {
            var aiReply: AiReply? = null
            progressComponent.loading(
                text = getString(Res.string.loading_create_ai_reply),
                loadAction = {
                    aiReply = additionalView.getAiReply(this@EmailActionController, itemId)
                }
            )
            aiReply
        } else {
            null
        }
        return result
    }

    // Every toast from this helper has an Undo action of type Undo and Long duration. A null
    // undoAction leaves the action without a uiAction.
    private suspend fun undoToastMessage(message: String, undoAction: UndoAction? = null) {
        val toastAction = ToastAction(
            actionText = getString(Res.string.undo),
            actionType = ToastActionType.Undo,
            uiAction = undoAction
        )
        appNotifyChangeManager.notifyMailToastMessage(
            ToastBarState(
                type = ToastBarType.Message,
                messageText = message,
                duration = ToastDuration.Long,
                toastAction = toastAction
            )
        )
    }

    // Delegates the decision to the conversation repository for the whole id list.
    private suspend fun isShowConfirm(messageIds: List<ConversationItemId>): Boolean {
        return conversationRepository.isShowConfirm(messageIds)
    }

    // In conversation mode, the action only counts as single when it touches a child item.
    private fun isSingleAction(messageIds: List<ConversationItemId>): Boolean {
        // In conversation mode the action is single if any id is a child item. An empty list gives
        // false. Example: a parent and a child together give true, so neither gets a group option.
        // Outside conversation mode the result is always true.
        return if (isConversation) {
            messageIds.any { it.itemType == ConversationItemType.Child }
        } else {
            true
        }
    }

    /**
     * Move to folder for one or multiple messages
     */
    suspend fun moveToSelectedMessages(currentFolderId: Long, targetFolder: Folder, conversationViewData: ConversationViewData?) {
        // A given view item wins and keeps the selection. Otherwise the selection is used, and an
        // empty selection returns without doing anything.
        val messageIds = if (conversationViewData != null) {
            listOf(conversationViewData.id)
        } else {
            collectionMessageIds().ifEmpty {
                return
            }
        }

        // The selection is cleared afterwards only when the ids came from it.
        moveToMessages(currentFolderId, targetFolder, messageIds, conversationViewData == null)
    }

    suspend fun moveToMessages(
        currentFolderId: Long,
        targetFolder: Folder,
        messageIds: List<ConversationItemId>,
        clearSelection: Boolean
    ) {
        // Guards direct callers too. An empty list moves nothing and shows no toast.
        if (messageIds.isEmpty()) return

        var isSingleAction = isSingleAction(messageIds)

        // The single flag is computed once, before the move, from the ids as given.
        val singleAction = isSingleAction
        val interactor = MoveMessageInteractor(ServiceLocator)
        // Only raw ids reach the interactor. The group option and folderId refer to the source
        // folder, not the target.
        interactor(
            itemIds = messageIds.map { it.rawId },
            targetFolderId = targetFolder.id,
            option = MessageActionOption(
                groupOption =
                    if (singleAction) null
                    else MessageGroupOption(
                        updateGroup = false,
                        updateThreading = false,
                        updateMeetingMessage = false,
                        folderId = currentFolderId
                    ),
                folderId = currentFolderId,
                confirmFailure = false,
                updateUI = true
            )
        )

        // The toast gets the id count and the target folder name, with an empty string for a null
        // name. Moves offer no undo action.
        val toastMessage = Res.string.conversation_moved
        val folderName = targetFolder.name.orEmpty()
        val toastLabel = getString(toastMessage, messageIds.size, folderName)
        undoToastMessage(toastLabel, null)

        // Clearing runs after the toast is requested, and only when the caller asked for it.
        if (clearSelection) {
            onClearSelection?.invoke()
        }
    }

    // Keeps only the raw id and drops the account and item type of each entry.
    private fun List<ConversationItemId>.toRawIds(): List<Long> = map { it.rawId }

    /**
     * Reports each sender as junk to the compliance account's server: that sender's messages among
     * [messageIds] go to the junk folder. Fails when a sender's messages cannot be moved there.
     */
    private suspend fun supportReportJunkTask(
        fromAddresses: List<String>,
        messageIds: List<ConversationItemId>,
        folder: Folder
    ): Result<*> = senderTask(fromAddresses, messageIds, Folder.TYPE_JUNK)

    /** The reverse of [supportReportJunkTask]: each sender's messages go back to the inbox. */
    private suspend fun supportNotJunkTask(
        fromAddresses: List<String>,
        messageIds: List<ConversationItemId>,
        folder: Folder
    ): Result<*> = senderTask(fromAddresses, messageIds, Folder.TYPE_INBOX)

    // Loads all target messages once, then for each sender moves the messages whose from address
    // matches it, ignoring case, to the folder of the given type. A failed move throws, and
    // runCatching turns that into a failure Result. Senders already handled stay moved. Example:
    // senders a and b, where a's move succeeds and b's fails, give a failure with a's messages
    // already moved.
    private suspend fun senderTask(fromAddresses: List<String>, messageIds: List<ConversationItemId>, type: Int): Result<Unit> =
        runCatching {
            val messages = messageRepository.getMessages(messageIds.toRawIds())
            fromAddresses.forEach { sender ->
                val ofSender = messages.filter { it.fromAddress.equals(sender, ignoreCase = true) }
                if (!ServiceLocator.mailActions.moveToType(ofSender, type)) {
                    throw MessagingException(MessagingException.NOT_FOUND, "No folder of type $type for $sender", sender)
                }
            }
        }

    companion object {
        /**
         * Builds a controller with no router, selection flow or move, category, sync or navigation
         * callbacks. With an empty selection set, every action needs an explicit
         * conversationItemId, and compose or viewer branches open nothing.
         */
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
            // A new, empty set that this factory never fills, so collectionMessageIds on the
            // result finds no selected rows.
            val set = ConversationSelectionSet()
            return EmailActionController(
                conversationSelectionSet = set,
                confirmDialogComponent = confirmDialogComponent,
                progressComponent = progressBehaviorComponent,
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
