/*
 * Declares the contract for a conversation's detail view and its default implementation. The
 * implementation makes one browser per component, loads the shown messages into it through
 * ThreadViewWebComponent, and answers the calls the page makes back. Find-in-page state is held in
 * three flows (search type, keyword and result) and in the last searched word, which decides
 * whether a search starts over or steps to the next match. All dialogs share one slot navigation,
 * so activating a config replaces whatever dialog was open; saving to cloud storage chains the
 * sign-in dialog into the folder picker inside that slot. The web content menu's actions look up
 * an attachment, link, address or selection, then open it, save it, copy it or hand it to the
 * host.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.accept
import app.rendavan.desktop.desktop.generated.resources.accepted
import app.rendavan.desktop.desktop.generated.resources.decline
import app.rendavan.desktop.desktop.generated.resources.declined
import app.rendavan.desktop.desktop.generated.resources.login_failed_title
import app.rendavan.desktop.desktop.generated.resources.propose_new_time
import app.rendavan.desktop.desktop.generated.resources.saved
import app.rendavan.desktop.desktop.generated.resources.tentative
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.arkivanov.essenty.lifecycle.doOnDestroy
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.interactor.message.action.MarkReadWhenOpeningEmailInteractor
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.rework.foundation.model.ai.AiExtraction
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.virtual.Contact
import so.rework.app.ui.screens.contacts.list.ContactItem
import so.rework.app.ui.screens.contacts.list.customer.CustomerContactItem
import so.rework.app.ui.screens.contacts.list.organization.OrganizationContactItem
import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.search.FindResult
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import so.rework.app.data.ServiceLocator
import so.rework.app.extension.isOsMetaPressed
import so.rework.app.ui.model.ShowUiProgress
import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.calendar.meetingResponse.EditTheResponseComponent
import so.rework.app.ui.screens.calendar.meetingResponse.MeetingRequest
import so.rework.app.ui.screens.calendar.meetingResponse.MeetingResponse
import so.rework.app.ui.screens.calendar.meetingResponse.ProposeNewTimeComponent
import so.rework.app.ui.screens.cloudstorage.CloudStoragePickerComponent
import so.rework.app.ui.screens.cloudstorage.CloudStorageSession
import so.rework.app.ui.screens.contacts.details.DefaultContactDetailComponent
import so.rework.app.ui.screens.settings.services.directcloud.CloudStorageLoginComponent
import so.rework.app.ui.screens.mail.detail.viewmessage.MessageDetailsDialogComponent
import so.rework.app.ui.screens.mail.detail.viewmessage.SearchType

/**
 * The detail of one conversation: its page in a browser, the toolbar's paging, find in the page,
 * the web content menu's actions, AI extraction and the dialogs the page opens.
 */
interface ThreadDetailComponent : UserActionDialogComponent {
    val conversation: Conversation
    /**
     * The last result the page's text finder reported, or null while no search is running.
     */
    val findResult: StateFlow<FindResult?>
    /**
     * Which find bar is open; None means it is closed.
     */
    val searchType: StateFlow<SearchType>
    val searchKeyword: StateFlow<String>
    val showProgress: StateFlow<ShowUiProgress>
    val selectFromSearch: StateFlow<Boolean>
    val folder: Folder?
    val readingPane: StateFlow<ReadingPane>
    val isNextMessageEnabled: StateFlow<Boolean>
    val isPreviousMessageEnabled: StateFlow<Boolean>
    /**
     * The single dialog slot; it is empty while no dialog is shown.
     */
    val dialog: Value<ChildSlot<*, Any>>
    val webComponent: ThreadViewWebComponent
    /**
     * Nullable in the contract; the default implementation always creates one.
     */
    val browser: Browser?

    fun onShortcutKey(keyEvent: KeyEvent)
    /**
     * The default implementation forwards paging and going back to the callbacks the host passes,
     * which do nothing by default.
     */
    fun nextPage()
    fun previousPage()
    fun backToList()

    /** Opens the find bar ([SearchType.OnlyDetail]) or closes it ([SearchType.None]). */
    fun openFind(type: SearchType)
    /** Finds [word] in the page: a new word from its first match, the same word again one match on ([forward]) or back. */
    fun findText(word: String, forward: Boolean)
    /**
     * Stops finding, clears the highlight and result, and closes the find bar.
     */
    fun finishFind()

    /**
     * Opens the contact dialog for an address that the page's sender or recipient links pass.
     */
    fun showContactDetails(email: String)
    /**
     * Opens the details dialog for a message of the page.
     */
    fun showMessageDetails(messageId: Long)

    /** Saves attachment [index] of a message to cloud storage: the sign-in first when no session is open, then the folder. */
    fun saveToCloud(messageId: Long, index: Int)
    /** Answers the meeting request of a message, with a comment the user edits first. */
    fun respondMeeting(messageId: Long, response: MeetingResponse)
    /** Proposes other times for the meeting request of a message (a tentative answer). */
    fun proposeNewTime(messageId: Long)
    /** Opens a new mail to the recipients of a message (its reply-all recipients). */
    fun newEmailWithRecipients(messageId: Long)

    /**
     * Returns the cached extraction for the item unless refresh is set; otherwise it asks again.
     */
    suspend fun requestAiExtraction(id: ConversationItemId, refresh: Boolean): AiExtraction?
    suspend fun onActionWebItem(action: WebContextAction, param: WebContextParam)
}

/**
 * Shows [conversation] (only [messages] of it when not empty) of [folder]. Opening marks its
 * unread messages read. With [searchKeyword] (a mail search's words) the find bar opens with them.
 * The browser is made on [webViewEngine] and closed with the component.
 */
class DefaultThreadDetailComponent(
    componentContext: ComponentContext,
    webViewEngine: WebViewEngine,
    override val conversation: Conversation,
    override val folder: Folder?,
    override val readingPane: StateFlow<ReadingPane>,
    messages: List<MessageEntity> = emptyList(),
    searchKeyword: String? = null,
    override val isNextMessageEnabled: StateFlow<Boolean> = MutableStateFlow(false),
    override val isPreviousMessageEnabled: StateFlow<Boolean> = MutableStateFlow(false),
    private val onNext: () -> Unit = {},
    private val onPrevious: () -> Unit = {},
    private val onBack: () -> Unit = {},
    private val onSendMail: (String) -> Unit = {},
    private val onMenuAction: (EmailToolbarAction) -> Unit = {},
) : ThreadDetailComponent, ComponentContext by componentContext,
    UserActionDialogComponent by DefaultUserActionDialogComponent() {

    // Main.immediate runs state updates and navigation on the UI thread, without a dispatch when
    // already there; the scope is tied to the component's lifecycle.
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    // An empty list means the whole conversation. For example, a list of one message limits the
    // page, the read marking and the details lookup to that one message.
    private val shownMessages = messages.ifEmpty { conversation.messages }

    // Created eagerly, because the web component below renders into it; init closes it when the
    // component is destroyed.
    override val browser: Browser = webViewEngine.newBrowser()

    private val _findResult = MutableStateFlow<FindResult?>(null)
    override val findResult: StateFlow<FindResult?> = _findResult.asStateFlow()
    // A mail search's words open the page with the Global find bar; null or blank words leave the
    // bar closed.
    private val _searchType = MutableStateFlow(if (searchKeyword.isNullOrBlank()) SearchType.None else SearchType.Global)
    override val searchType: StateFlow<SearchType> = _searchType.asStateFlow()
    private val _searchKeyword = MutableStateFlow(searchKeyword.orEmpty())
    override val searchKeyword: StateFlow<String> = _searchKeyword.asStateFlow()
    private val _showProgress = MutableStateFlow(ShowUiProgress.Hide)
    override val showProgress: StateFlow<ShowUiProgress> = _showProgress.asStateFlow()
    // Fixed at construction: true only when mail search words were given, and nothing changes it
    // afterwards.
    override val selectFromSearch: StateFlow<Boolean> = MutableStateFlow(!searchKeyword.isNullOrBlank())

    // AI extractions keyed by the item's raw id; the concurrent map lets coroutines read and write
    // it without a lock.
    private val extractions = ConcurrentHashMap<Long, AiExtraction>()
    // The word of the running search, or null. findText compares against it to choose between a
    // new search and a step, and F3 repeats it.
    private var lastFindWord: String? = null

    private sealed interface DialogConfig {
        data class ContactDetails(val email: String) : DialogConfig
        data class MessageDetails(val messageId: Long) : DialogConfig
        data class MeetingAnswer(val message: MessageEntity, val request: MeetingRequest, val response: MeetingResponse, val title: String) : DialogConfig
        data class NewTime(val message: MessageEntity, val request: MeetingRequest, val title: String) : DialogConfig
        data class CloudLogin(val messageId: Long, val index: Int) : DialogConfig
        data class CloudFolder(val messageId: Long, val index: Int) : DialogConfig
    }

    // Each activate replaces the current dialog config; dismiss empties the slot.
    private val dialogNavigation = SlotNavigation<DialogConfig>()
    // With a null serializer the open dialog is not saved with state; handleBackButton lets back
    // dismiss it.
    override val dialog: Value<ChildSlot<*, Any>> = childSlot(
        source = dialogNavigation,
        serializer = null,
        key = "threadDialog",
        handleBackButton = true,
    ) { config, _ ->
        when (config) {
            is DialogConfig.ContactDetails -> DefaultContactDetailComponent(null) { dialogNavigation.dismiss() }.also { component ->
                scope.launch { component.show(contactItemOf(config.email)) }
            }
            is DialogConfig.MessageDetails -> MessageDetailsDialogComponent(
                message = shownMessages.firstOrNull { it.id == config.messageId } ?: ServiceLocator.messageRepository.getMessage(config.messageId),
                onDismiss = { dialogNavigation.dismiss() },
            )
            is DialogConfig.MeetingAnswer -> EditTheResponseComponent(config.title, { comment ->
                sendMeetingAnswer(config.message, config.request, config.response, comment, null)
            }) { dialogNavigation.dismiss() }
            is DialogConfig.NewTime -> {
                // The same pattern formats the request's times for the editor and parses what
                // comes back, so the round trip matches; a 2 PM start shows as 14:00 in the time
                // part.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
                ProposeNewTimeComponent(config.title, format.format(config.request.start), format.format(config.request.end), { start, end ->
                    val times = runCatching { format.parse(start) to format.parse(end) }.getOrNull()
                    // If either time fails to parse, or the start is not before the end, nothing
                    // is sent and nothing is dismissed from here.
                    if (times != null && times.first.before(times.second)) sendMeetingAnswer(config.message, config.request, MeetingResponse.TENTATIVE, "", times)
                }) { dialogNavigation.dismiss() }
            }
            is DialogConfig.CloudLogin -> CloudStorageLoginComponent({ userId, password ->
                runCatching { ServiceLocator.accountServer.cloud.signIn(userId, password) }
                    .onSuccess {
                        // The token is kept program-wide, so later saves skip the sign-in while it
                        // is set. Activating the folder picker replaces the login dialog in the
                        // slot.
                        CloudStorageSession.token = it
                        dialogNavigation.activate(DialogConfig.CloudFolder(config.messageId, config.index))
                    }
                    .onFailure { scope.launch { toast(getString(Res.string.login_failed_title)) } }
            }) { dialogNavigation.dismiss() }
            is DialogConfig.CloudFolder -> {
                // Both paths that open the picker check or set the token first; orEmpty only turns
                // the nullable type into a String.
                val token = CloudStorageSession.token.orEmpty()
                CloudStoragePickerComponent(ServiceLocator.accountServer.cloud.folders(token), { folder ->
                    dialogNavigation.dismiss()
                    // The picker is dismissed before the work starts, and the MIME read and upload
                    // run on IO.
                    scope.launch(Dispatchers.IO) {
                        // The attachment is looked up through the same link form the page uses, so
                        // it resolves as a page click would; a missing message or attachment ends
                        // the save without a toast.
                        val (name, data) = attachment(WebContextParam(WebContextParam.attachmentUrl(config.messageId, config.index), null, null)) ?: return@launch
                        // File(name).name keeps only the last path segment of the stored file
                        // name.
                        ServiceLocator.accountServer.cloud.save(token, folder, File(name).name, data)
                        toast(getString(Res.string.saved).format("$folder/${File(name).name}"))
                    }
                }) { dialogNavigation.dismiss() }
            }
        }
    }

    // Every toast from this component goes to the mail pane's toast bar.
    private suspend fun toast(text: String) = ServiceLocator.appChangeNotifier.notifyMailToastMessage(
        ToastBarState(ToastBarType.Message, text),
        ScreenType(AppPane.MailPane),
    )

    // Built after browser and scope, which it takes; links opened from the page come back through
    // openLink.
    override val webComponent: ThreadViewWebComponent = ThreadViewWebComponent(
        lifecycle = lifecycle,
        scope = scope,
        browser = browser,
        owner = this,
        preferenceRepository = ServiceLocator.preferenceRepository,
        messageRepository = ServiceLocator.messageRepository,
        appStateManager = ServiceLocator.appStateManager,
        userCacheHandler = UserCacheHandler(ServiceLocator.organizationRepository),
        onOpenLink = ::openLink,
    )

    // Inside the launch the page loads first, then the initial search runs on it, then read
    // marking. A missing account skips loading, but the search and the marking still run.
    init {
        // Only the first call in the program starts the subscriber; later components pass through.
        MailToastSubscriber.start()
        // The browser lives exactly as long as the component.
        lifecycle.doOnDestroy { browser.close() }
        scope.launch {
            val account = ServiceLocator.accountRepository.getAccount(conversation.accountId)?.toUiMapper()
            if (account != null) webComponent.load(ThreadMessageState(account, conversation, shownMessages))
            if (!searchKeyword.isNullOrBlank()) findText(searchKeyword, true)
            markReadOnOpen()
        }
    }

    // Runs off the main thread with a new interactor on each opening; each unread shown message is
    // passed once, in list order.
    private suspend fun markReadOnOpen() = withContext(Dispatchers.IO) {
        val interactor = MarkReadWhenOpeningEmailInteractor(ServiceLocator)
        shownMessages.filterNot { it.read }.forEach { interactor(it.id) }
    }

    override fun onShortcutKey(keyEvent: KeyEvent) {
        // Ctrl/Cmd+F opens the in-detail find bar and Escape closes an open one. F3 repeats the
        // last word forward and Shift+F3 backward; F3 does nothing when no word is set.
        val command = keyEvent.isCtrlOrMeta()
        when {
            command && keyEvent.key == Key.F -> openFind(SearchType.OnlyDetail)
            keyEvent.key == Key.Escape && _searchType.value != SearchType.None -> finishFind()
            keyEvent.key == Key.F3 -> lastFindWord?.let { findText(it, !keyEvent.isShiftPressed) }
        }
    }

    private fun KeyEvent.isCtrlOrMeta(): Boolean = isOsMetaPressed

    override fun nextPage() = onNext()
    override fun previousPage() = onPrevious()
    override fun backToList() = onBack()

    // None is routed to finishFind, so closing also clears the search. Any other type only
    // switches the bar and keeps the running search.
    override fun openFind(type: SearchType) {
        if (type == SearchType.None) return finishFind()
        _searchType.value = type
    }

    // Trace: "foo" the first time clears and searches forward. "foo" again with forward false
    // steps back one match. "bar" then clears and searches forward, whatever forward says.
    override fun findText(word: String, forward: Boolean) {
        // An empty word clears the search and result but leaves the find bar open.
        if (word.isEmpty()) {
            browser.textFinder().stopFindingAndClearSelection()
            lastFindWord = null
            _findResult.value = null
            return
        }
        // A new word drops the old highlight, so the finder starts from the first match instead of
        // continuing the previous search.
        if (word != lastFindWord) browser.textFinder().stopFindingAndClearSelection()
        val direction = if (word != lastFindWord) true else forward
        lastFindWord = word
        // The finder reports asynchronously; each result replaces the published one.
        browser.textFinder().find(word, direction) { _findResult.value = it }
    }

    override fun finishFind() {
        browser.textFinder().stopFindingAndClearSelection()
        lastFindWord = null
        _findResult.value = null
        _searchType.value = SearchType.None
    }

    override fun showContactDetails(email: String) {
        dialogNavigation.activate(DialogConfig.ContactDetails(email))
    }

    override fun showMessageDetails(messageId: Long) {
        dialogNavigation.activate(DialogConfig.MessageDetails(messageId))
    }

    // The sign-in dialog is chosen only when no token is held.
    override fun saveToCloud(messageId: Long, index: Int) {
        dialogNavigation.activate(
            if (CloudStorageSession.token == null) DialogConfig.CloudLogin(messageId, index) else DialogConfig.CloudFolder(messageId, index),
        )
    }

    // The title joins the response label and the summary, for example "Accept: Weekly sync". A
    // message that is not on the page, or that holds no meeting request, opens no dialog.
    override fun respondMeeting(messageId: Long, response: MeetingResponse) {
        scope.launch {
            val label = getString(when (response) {
                MeetingResponse.ACCEPTED -> Res.string.accept
                MeetingResponse.TENTATIVE -> Res.string.tentative
                MeetingResponse.DECLINED -> Res.string.decline
            })
            val (message, request) = meetingOf(messageId) ?: return@launch
            dialogNavigation.activate(DialogConfig.MeetingAnswer(message, request, response, "$label: ${request.summary}"))
        }
    }

    // Handed to the host as a toolbar action that carries the message id.
    override fun newEmailWithRecipients(messageId: Long) = onMenuAction(EmailToolbarAction(EmailToolbarId.NewEmailWithRecipients, messageId))

    override fun proposeNewTime(messageId: Long) {
        scope.launch {
            val (message, request) = meetingOf(messageId) ?: return@launch
            dialogNavigation.activate(DialogConfig.NewTime(message, request, getString(Res.string.propose_new_time) + ": " + request.summary))
        }
    }

    /** The message [messageId] of the page and the meeting request it holds, when it holds one. */
    private fun meetingOf(messageId: Long): Pair<MessageEntity, MeetingRequest>? {
        // Only messages the web component knows are looked up, so an id not on the page gives
        // null.
        val message = webComponent.message(messageId) ?: return null
        // The request is parsed from the message's raw MIME; no request gives null.
        return MeetingRequest.of(message.mime)?.let { message to it }
    }

    /** Sends the answer to the organizer from the message's account, showing the progress while it goes. */
    private fun sendMeetingAnswer(message: MessageEntity, request: MeetingRequest, response: MeetingResponse, comment: String, proposed: Pair<Date, Date>?) {
        // Dismissed first, so the edit or propose dialog closes whether or not the send succeeds.
        dialogNavigation.dismiss()
        scope.launch {
            // The progress kind follows the response; a proposal shows TentativeMeet because it is
            // sent as TENTATIVE.
            _showProgress.value = when (response) {
                MeetingResponse.ACCEPTED -> ShowUiProgress.AcceptMeet
                MeetingResponse.TENTATIVE -> ShowUiProgress.TentativeMeet
                MeetingResponse.DECLINED -> ShowUiProgress.DeclineMeet
            }
            try {
                // With no account the block returns early, and finally still hides the progress.
                val account = ServiceLocator.accountRepository.getAccount(message.accountKey)?.toUiMapper() ?: return@launch
                // A proposal gets the propose-new-time prefix even though its response is
                // tentative; declining otherwise uses the declined label before the summary.
                val prefix = getString(when {
                    proposed != null -> Res.string.propose_new_time
                    response == MeetingResponse.ACCEPTED -> Res.string.accepted
                    response == MeetingResponse.TENTATIVE -> Res.string.tentative
                    else -> Res.string.declined
                })
                val mime = request.reply(account.emailAddress, account.displayName, "$prefix: ${request.summary}", response, comment, proposed)
                // The send runs on IO; a failure is only logged and shows no toast.
                withContext(Dispatchers.IO) { ServiceLocator.mailActions.send(account.id, mime) }
            } catch (e: Exception) {
                LogTimber.e("Meeting answer not sent: %s", e.message)
            } finally {
                _showProgress.value = ShowUiProgress.Hide
            }
        }
    }

    override suspend fun requestAiExtraction(id: ConversationItemId, refresh: Boolean): AiExtraction? {
        // A cached value wins unless refresh is set. A null answer is returned but not cached, so
        // the next call asks again.
        if (!refresh) extractions[id.rawId]?.let { return it }
        return ServiceLocator.aiIntelligenceController.extract(id.rawId)?.also { extractions[id.rawId] = it }
    }

    /** The contact behind [email]: an organization member, else a customer contact, else the bare address. */
    private suspend fun contactItemOf(email: String): ContactItem = withContext(Dispatchers.IO) {
        val organization = ServiceLocator.organizationRepository
        runCatching { organization.getMember(email) }.getOrNull()?.let { user ->
            val department = runCatching { organization.getOrganizationChart().departments }.getOrDefault(emptyList())
                .firstOrNull { it.serverId == user.departmentId }
            return@withContext OrganizationContactItem(
                user,
                OrganizationDepartmentWithMetaData(
                    serverId = department?.serverId.orEmpty(),
                    name = department?.name.orEmpty(),
                    parentServerIds = listOfNotNull(department?.parentServerId),
                    totalCount = 0,
                    expanded = false,
                ),
            )
        }
        // If the customer lookup fails or finds nothing, a bare contact is built whose server id
        // is the address itself.
        val contact = runCatching { findContactUser(ServiceLocator.createCustomerContactManagerBridge(), email) }.getOrNull()
            ?: Contact(serverId = email, displayName = null, emailList = listOf(ContactField.EmailAddress(email)))
        CustomerContactItem(contact)
    }

    // Each action does nothing when its input (attachment, link, address or selection) is missing.
    // Open and ClipboardCopy need a real file, so they write a temporary copy; Save and
    // ExternalCopy use the bytes directly.
    override suspend fun onActionWebItem(action: WebContextAction, param: WebContextParam) {
        when (action) {
            WebContextAction.Open -> attachmentFile(param)?.let(::openFile)
            WebContextAction.Save -> attachment(param)?.let { (name, data) -> webComponent.requestSaveAs(name, data) }
            WebContextAction.ExternalCopy -> attachment(param)?.let { (name, data) -> copyToDownloads(name, data) }
            WebContextAction.ClipboardCopy -> attachmentFile(param)?.let { setClipboard(FileSelection(it)) }
            WebContextAction.OpenLink -> param.linkUrl?.let(::openLink)
            // A mail address takes precedence over the link, so copying a mail link gives the bare
            // address.
            WebContextAction.CopyLink -> (param.mailAddress ?: param.linkUrl)?.let { setClipboard(StringSelection(it)) }
            // Switches to the main dispatcher before handing the address to the host.
            WebContextAction.SendMail -> param.mailAddress?.let { withContext(Dispatchers.Main) { onSendMail(it) } }
            WebContextAction.Copy -> param.selectionText?.let { setClipboard(StringSelection(it)) }
        }
    }

    /** The attachment a link names: its file name and content. */
    private fun attachment(param: WebContextParam): Pair<String, ByteArray>? {
        // The message id and attachment index the link names; null for any other link.
        val (messageId, index) = param.attachment ?: return null
        val message = webComponent.message(messageId) ?: return null
        // The name comes from the entity's attachment list and the bytes come from
        // MessageAttachments, both by the same index.
        val name = message.attachments.getOrNull(index)?.fileName ?: return null
        // A MIME read that throws or finds no part gives null, the same as a missing attachment.
        val data = runCatching { MessageAttachments.read(message, index) }.getOrNull() ?: return null
        return name to data
    }

    /** The attachment written to a temporary folder of its own, under its own name. */
    private fun attachmentFile(param: WebContextParam): File? {
        val (name, data) = attachment(param) ?: return null
        // A fresh directory per call keeps two attachments with the same name apart. The directory
        // is registered first, and deleteOnExit removes in reverse order, so the file goes before
        // its directory.
        val dir = Files.createTempDirectory("rendavan-attachment").toFile().apply { deleteOnExit() }
        // File(name).name strips any path from the stored name.
        return File(dir, File(name).name).apply { writeBytes(data); deleteOnExit() }
    }

    private fun openFile(file: File) {
        // Any exception, or a platform without the Desktop OPEN action, counts as not opened, and
        // the page's error is shown instead.
        val opened = runCatching {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN) && run {
                Desktop.getDesktop().open(file)
                true
            }
        }.getOrDefault(false)
        if (!opened) webComponent.showErrorOpenFile(file)
    }

    // Never overwrites. If "report.pdf" exists it becomes "report (1).pdf", then "report (2).pdf";
    // a name without an extension gets no dot.
    private suspend fun copyToDownloads(name: String, data: ByteArray) {
        val dir = ServiceLocator.context.getExternalDownloadDir().apply { mkdirs() }
        val base = File(name).nameWithoutExtension
        val ext = File(name).extension.let { if (it.isEmpty()) "" else ".$it" }
        var target = File(dir, base + ext)
        var n = 1
        while (target.exists()) target = File(dir, "$base (${n++})$ext")
        target.writeBytes(data)
        toast(getString(Res.string.saved).format(target.name))
    }

    // Links from which WebContextParam reads a mail address start a new mail. Other URLs go to the
    // system browser when BROWSE is supported, and failures such as a malformed URI are only
    // logged.
    private fun openLink(url: String) {
        val mail = WebContextParam(url, null, null).mailAddress
        if (mail != null) {
            scope.launch { onSendMail(mail) }
            return
        }
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            }
        }.onFailure { LogTimber.e("Cannot open %s: %s", url, it.message) }
    }

    // Passes no clipboard owner, so losing clipboard ownership is not reported back.
    private fun setClipboard(content: Transferable) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
    }

    /** A file on the clipboard, as file managers paste it. */
    private class FileSelection(private val file: File) : Transferable {
        /**
         * Offers only the file-list flavor; getTransferData refuses any other flavor with
         * UnsupportedFlavorException.
         */
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any =
            if (isDataFlavorSupported(flavor)) listOf(file) else throw UnsupportedFlavorException(flavor)
    }
}
