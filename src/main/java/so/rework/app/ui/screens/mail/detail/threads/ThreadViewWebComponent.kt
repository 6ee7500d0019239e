/*
 * Shows one mail conversation as an HTML page in the embedded browser and connects that page to
 * the detail screen. load builds the whole page on the Kotlin side from the messages, localized
 * labels, the current date and time formats and any stored AI extractions, then hands it to the
 * main frame. On each LoadFinished, onPageLoaded puts ThreadPageBridge on window as "app", sets
 * isReady and clears the loading flag, then pushes settings and language. Calls from the page
 * return through the bridge to the owning ThreadDetailComponent. Scripts into the page all go
 * through execute, which does nothing on a closed browser and logs script errors.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.accept
import app.rendavan.desktop.desktop.generated.resources.decline
import app.rendavan.desktop.desktop.generated.resources.propose_new_time
import app.rendavan.desktop.desktop.generated.resources.save_to_cloud
import app.rendavan.desktop.desktop.generated.resources.new_email_with_recipients
import app.rendavan.desktop.desktop.generated.resources.tentative
import app.rendavan.desktop.desktop.generated.resources.ai_extraction
import app.rendavan.desktop.desktop.generated.resources.attachments
import app.rendavan.desktop.desktop.generated.resources.compose_cc
import app.rendavan.desktop.desktop.generated.resources.compose_to
import app.rendavan.desktop.desktop.generated.resources.message_details
import app.rendavan.desktop.desktop.generated.resources.thread_from
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.doOnDestroy
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.manager.AppStateManager
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Conversation
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.rework.foundation.model.ai.AiEmailStatus
import com.rework.foundation.model.ai.AiExtraction
import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback
import com.teamdev.jxbrowser.browser.event.BrowserClosed
import com.teamdev.jxbrowser.callback.internal.DefaultCallbacks
import com.teamdev.jxbrowser.event.Subscription
import com.teamdev.jxbrowser.js.JsAccessible
import com.teamdev.jxbrowser.js.JsObject
import com.teamdev.jxbrowser.navigation.event.LoadFinished
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected
import com.teamdev.jxbrowser.navigation.event.NavigationStarted
import com.teamdev.jxbrowser.ui.event.MousePressed
import io.github.vinceglb.filekit.core.PlatformFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import org.json.JSONObject
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam
import so.rework.app.ui.model.threads.Thread
import so.rework.app.ui.screens.calendar.meetingResponse.MeetingResponse

/** The conversation the page shows, for the account that holds it. */
data class ThreadMessageState(val account: Account, val conversation: Conversation, val messages: List<MessageEntity>)

/** A status for the page: its lowercase name, null when the message has no tasks. */
internal fun AiEmailStatus?.toWeb(): String? = this?.value

/** Makes text safe inside a JavaScript template literal. */
fun String.replaceBackQuote(): String = replace("\\", "\\\\").replace("`", "\\`").replace("\${", "\\\${")

/**
 * The thread page in the detail's browser: loads the conversation's page, pushes date, time and
 * language settings to it, answers its calls (ThreadPageBridge), tracks the item a context menu is
 * asked for, and keeps an attachment waiting for the save dialog. Its browser listeners are
 * released when the lifecycle is destroyed.
 */
class ThreadViewWebComponent(
    lifecycle: Lifecycle,
    private val scope: CoroutineScope,
    val browser: Browser,
    private val owner: ThreadDetailComponent,
    val preferenceRepository: PreferenceRepository,
    val messageRepository: MessageRepository,
    val appStateManager: AppStateManager,
    private val userCacheHandler: UserCacheHandler,
    private val onOpenLink: (String) -> Unit,
) {
    // Set by load and read by message and showExtraction; null until the first load.
    private val _threadMessageState = MutableStateFlow<ThreadMessageState?>(null)
    val threadMessageState: StateFlow<ThreadMessageState?> = _threadMessageState.asStateFlow()

    // True from construction and again from each load until LoadFinished reaches onPageLoaded.
    private val _loadingState = MutableStateFlow(true)
    val loadingState: StateFlow<Boolean> = _loadingState.asStateFlow()

    // A file the view should report as not openable; set by showErrorOpenFile and reset to null by
    // clearErrorOpenFile.
    private val _errorOpenFile = MutableStateFlow<File?>(null)
    val errorOpenFile: StateFlow<File?> = _errorOpenFile.asStateFlow()

    // Written by the context-menu callback, with empty link and selection strings turned into
    // null, so a menu asked for over plain page space has all three fields null.
    private val _selectionWebItem = MutableStateFlow<WebContextParam?>(null)
    val selectionWebItem: StateFlow<WebContextParam?> = _selectionWebItem.asStateFlow()

    // Becomes true on any mouse press in the browser and goes back to false only through
    // onFocusLost.
    private val _pressedWebView = MutableStateFlow(false)
    val pressedWebView: StateFlow<Boolean> = _pressedWebView.asStateFlow()

    // Replay is zero, so a name emitted while nothing collects is lost; the one extra buffer slot
    // lets emit return without waiting for a slow collector.
    private val _saveAsFile = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    /** The name of an attachment to save; the view asks where. */
    val saveAsFile: Flow<String?> = _saveAsFile.asSharedFlow()
    // Only one attachment waits at a time: a later requestSaveAs replaces it, and only a
    // successful saveAs clears it.
    private var pendingSave: ByteArray? = null

    // Volatile so a write from a browser event handler is seen on other threads; false from load
    // until LoadFinished, and again once the browser closes.
    @Volatile
    var isReady: Boolean = false
        private set

    // Exposed with private setters, unlike the other browser subscriptions, which stay local to
    // init.
    var onRedirected: Subscription? = null
        private set
    var onStarted: Subscription? = null
        private set

    // One bridge for the component's whole life; onPageLoaded attaches it again after every load,
    // because loading a new document replaces the page's window properties.
    private val bridge = ThreadPageBridge(this)

    init {
        // The callback shows no menu of its own: it records what was under the pointer in
        // selectionWebItem and closes the request.
        val defaultCallbacks = DefaultCallbacks(browser).register(
            ShowContextMenuCallback::class.java,
            ShowContextMenuCallback { params, tell ->
                _selectionWebItem.value = WebContextParam(
                    linkUrl = params.linkUrl().ifEmpty { null },
                    linkText = params.linkText().ifEmpty { null },
                    selectionText = params.selectedText().ifEmpty { null },
                )
                tell.close()
            },
        )
        val onBrowserClosed = browser.on(BrowserClosed::class.java) { isReady = false }
        // Every finished load, including each reload started by showExtraction, runs onPageLoaded
        // again.
        val onLoadFinished = browser.on(LoadFinished::class.java) { onPageLoaded() }
        // A link followed in the page opens outside the program; the page itself stays.
        onStarted = browser.on(NavigationStarted::class.java) { event ->
            if (event.url() != BLANK) onOpenLink(event.url())
        }
        // Every redirect target goes to onOpenLink, with no check against the blank page.
        onRedirected = browser.on(NavigationRedirected::class.java) { event -> onOpenLink(event.destinationUrl()) }
        val onPressed = browser.on(MousePressed::class.java) { _pressedWebView.value = true }
        // The context-menu registration and the closed and load listeners are handed to
        // ThreadViewLifecycleCallbacks together with this component; the mouse listener is
        // released separately on destroy.
        lifecycle.subscribe(ThreadViewLifecycleCallbacks(defaultCallbacks, onBrowserClosed, onLoadFinished, this))
        lifecycle.doOnDestroy { onPressed.unsubscribe() }

        // Each collector is given this component; the current values of the same settings are also
        // read directly in load and onPageLoaded.
        scope.launch { appStateManager.dateFormat.collect(DateFormatCollector(this@ThreadViewWebComponent)) }
        scope.launch { appStateManager.timeFormat.collect(TimeFormatCollector(this@ThreadViewWebComponent)) }
        scope.launch { appStateManager.language.collect(LanguageCollector(this@ThreadViewWebComponent)) }
    }

    /** Shows [state]'s messages in the page. */
    suspend fun load(state: ThreadMessageState) {
        // Stored first, so message and a later showExtraction use this state even when the browser
        // is closed and nothing loads.
        _threadMessageState.value = state
        _loadingState.value = true
        isReady = false
        // Resolved from resources on every load, so a load after a language change picks up the
        // new strings.
        val labels = ThreadPageLabels(
            from = getString(Res.string.thread_from),
            to = getString(Res.string.compose_to),
            cc = getString(Res.string.compose_cc),
            attachments = getString(Res.string.attachments),
            details = getString(Res.string.message_details),
            aiExtraction = getString(Res.string.ai_extraction),
            accept = getString(Res.string.accept),
            tentative = getString(Res.string.tentative),
            decline = getString(Res.string.decline),
            proposeNewTime = getString(Res.string.propose_new_time),
            saveToCloud = getString(Res.string.save_to_cloud),
            newMailToRecipients = getString(Res.string.new_email_with_recipients),
        )
        // useAi falls back to false when the preference is unset; the extractions map is passed as
        // it stands at this moment.
        val html = ThreadPage.html(
            subject = state.conversation.subject,
            messages = state.messages,
            labels = labels,
            dateFormat = appStateManager.dateFormat.value,
            timeFormat = appStateManager.timeFormat.value,
            useAi = preferenceRepository.getUseAi() ?: false,
            extractions = extractions,
        )
        // When the browser is closed or has no main frame, nothing loads, so loadingState stays
        // true and isReady stays false.
        if (!browser.isClosed) browser.mainFrame().ifPresent { it.loadHtml(html) }
    }

    /** The AI extractions made for the page's messages, by message id; the page shows each under its message. */
    private val extractions = java.util.concurrent.ConcurrentHashMap<Long, AiExtraction>()

    /** Shows [extraction] under the message [messageId]: the page is made again with it. */
    internal suspend fun showExtraction(messageId: Long, extraction: AiExtraction) {
        // Stored before the reload so the rebuilt page includes it; with no state yet, it is only
        // kept for the next load.
        extractions[messageId] = extraction
        _threadMessageState.value?.let { load(it) }
    }

    private fun onPageLoaded() {
        // The page's calls into ThreadPageBridge work only after this line has run for the current
        // document.
        browser.mainFrame().ifPresent { frame ->
            frame.executeJavaScript<JsObject>("window")?.putProperty("app", bridge)
        }
        isReady = true
        _loadingState.value = false
        // Runs in a coroutine because getUseAi suspends; settings are sent with refresh false, and
        // the language follows them.
        scope.launch {
            val useAi = preferenceRepository.getUseAi()
            // The page receives one JSON string, e.g.
            // {"useAiSummary":true,"dateFormat":…,"timeFormat":…}, where each format is given as
            // its momentFormat pattern.
            val json = JSONObject()
                .put("useAiSummary", useAi ?: false)
                .put("dateFormat", appStateManager.dateFormat.value.momentFormat)
                .put("timeFormat", appStateManager.timeFormat.value.momentFormat)
            setSettings(json.toString(), false)
            setLanguage(appStateManager.language.value)
        }
    }

    // The JSON is escaped for a template literal, so for example a`b reaches the page as the same
    // text rather than ending the literal early; refresh is inserted as a bare true or false.
    suspend fun setSettings(json: String, refresh: Boolean) {
        execute("window.setSettings(`${json.replaceBackQuote()}`, $refresh)")
    }

    fun setLanguage(language: String) {
        execute("window.setLanguage(`${language.replaceBackQuote()}`)")
    }

    // Like every call made through execute, this does nothing once the browser is closed.
    fun onAiSummaryChanged() {
        execute("window.onAiSummaryChanged()")
    }

    fun onSummaryChanged() {
        execute("window.onSummaryChanged()")
    }

    // The empty callback runs the script without using its result; an exception raised while
    // sending it is logged and not rethrown.
    private fun execute(script: String) {
        if (browser.isClosed) return
        browser.mainFrame().ifPresent {
            try {
                it.executeJavaScript(script) { }
            } catch (e: Exception) {
                LogTimber.wtf(e)
            }
        }
    }

    suspend fun findUser(email: String): Thread.Address? = userCacheHandler.findUser(email)

    // rememberUpdatedState lets WebContextMenuItems read the latest item through state across
    // recompositions; the browser and scope parameters shadow the component's own fields.
    @Composable
    fun contextMenuItems(browser: Browser, item: WebContextParam?, scope: CoroutineScope): List<OxContextMenuElement> {
        val state = rememberUpdatedState(item)
        return WebContextMenuItems(browser, state, scope, owner)()
    }

    fun onFocusLost() {
        _pressedWebView.value = false
    }

    fun clearErrorOpenFile() {
        _errorOpenFile.value = null
    }

    internal fun showErrorOpenFile(file: File) {
        _errorOpenFile.value = file
    }

    /** Keeps [data] until the user has chosen where to save it as [fileName]. */
    internal suspend fun requestSaveAs(fileName: String, data: ByteArray) {
        // The data is stored before the name is emitted, so a collector that reacts at once finds
        // it waiting.
        pendingSave = data
        _saveAsFile.emit(fileName)
    }

    /** Writes the waiting attachment to [file]; false when nothing waits or writing failed. */
    suspend fun saveAs(file: PlatformFile): Boolean = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the file write blocks; a second call after a success
        // returns false, since the data has been cleared.
        val data = pendingSave ?: return@withContext false
        // Only a successful write drops the data, so after a failure another file can be chosen
        // and the save tried again.
        runCatching { file.file.writeBytes(data) }
            .onFailure { LogTimber.e("Failed to save %s: %s", file.path, it.message) }
            .onSuccess { pendingSave = null }
            .isSuccess
    }

    // Looks in the shown conversation first and falls back to the repository, so a message outside
    // the current state can still be found by its id.
    internal fun message(messageId: Long): MessageEntity? =
        _threadMessageState.value?.messages?.firstOrNull { it.id == messageId } ?: messageRepository.getMessage(messageId)

    /** The calls the thread page makes into the program, on the host object "app". */
    inner class ThreadPageBridge internal constructor(private val web: ThreadViewWebComponent) {
        // Each JsAccessible method can be called from the page as window.app followed by the
        // method's name.
        @JsAccessible
        fun showContact(email: String) = owner.showContactDetails(email)

        @JsAccessible
        fun showMessageDetails(messageId: Long) = owner.showMessageDetails(messageId)

        @JsAccessible
        fun openAttachment(messageId: Long, index: Int) {
            // Launched on IO so the page's call returns at once; the attachment is addressed by
            // the URL that WebContextParam.attachmentUrl builds from the message id and index.
            scope.launch(Dispatchers.IO) {
                owner.onActionWebItem(WebContextAction.Open, WebContextParam(WebContextParam.attachmentUrl(messageId, index), null, null))
            }
        }

        @JsAccessible
        fun saveToCloud(messageId: Long, index: Int) = owner.saveToCloud(messageId, index)

        // The page must send the exact name of a MeetingResponse constant; any other string makes
        // valueOf throw IllegalArgumentException.
        @JsAccessible
        fun respondMeeting(messageId: Long, response: String) = owner.respondMeeting(messageId, MeetingResponse.valueOf(response))

        @JsAccessible
        fun proposeNewTime(messageId: Long) = owner.proposeNewTime(messageId)

        @JsAccessible
        fun newEmailWithRecipients(messageId: Long) = owner.newEmailWithRecipients(messageId)

        @JsAccessible
        fun requestAiExtraction(messageId: Long, refresh: Boolean, returnFunctionName: String) {
            // An unknown id is ignored without a reply; otherwise the message is converted into
            // the id and message forms runAiExtraction takes, and returnFunctionName is passed
            // along unchanged.
            val message = web.message(messageId) ?: return
            scope.launch {
                runAiExtraction(owner, message.toItemId(), refresh, message.toThreadMessage(), web, returnFunctionName)
            }
        }
    }

    private companion object {
        /**
         * A NavigationStarted event for this URL is not forwarded to onOpenLink.
         */
        const val BLANK = "about:blank"
    }
}

/**
 * A single-item conversation id built from the message's own id, account key and conversation id.
 */
internal fun MessageEntity.toItemId() = com.ninefolders.hd3.domain.model.virtual.ConversationItemId(
    rawId = id,
    accountId = accountKey,
    itemType = com.ninefolders.hd3.domain.model.virtual.ConversationItemType.Single,
    conversationId = conversationId,
)

/**
 * Copies the sender and recipients for the AI request: a missing sender address becomes an empty
 * string, reply-to is always empty and no feedback is attached.
 */
internal fun MessageEntity.toThreadMessage() = Thread.Message(
    id = id,
    fromAddr = Thread.Address(fromName, fromAddress.orEmpty()),
    toList = to.map(Thread::parseAddress),
    ccList = cc.map(Thread::parseAddress),
    replyTo = emptyList(),
    aiExtractionFeedback = null,
)
