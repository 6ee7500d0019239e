/*
 * Builds the dashboard as an HTML page and loads it into a browser from the web engine. reload
 * reads every inbox message of the unified account, keeps the AI-extracted tasks that have an id
 * and aren't ignored, filters them by the search words and renders them. The page calls back
 * through the Bridge object on its window. Its confirm() calls go through the browser's confirm
 * callback to the dialog component. Completing a task ignores it, drops its cache entry and
 * reloads, so the page is always rebuilt from the repositories.
 */
package so.rework.app.ui.screens.dashboard

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_dashboard
import app.rendavan.desktop.desktop.generated.resources.dashboard_confirm_done
import app.rendavan.desktop.desktop.generated.resources.dashboard_done
import app.rendavan.desktop.desktop.generated.resources.dashboard_empty
import app.rendavan.desktop.desktop.generated.resources.dashboard_open
import app.rendavan.desktop.desktop.generated.resources.dashboard_tasks
import app.rendavan.desktop.webview.WebViewEngine
import com.ninefolders.hd3.data.message.MailActions
import com.ninefolders.hd3.domain.dashboard.AiDashboardId
import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.rework.foundation.model.ai.AiExtractionType
import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.browser.callback.ConfirmCallback
import com.teamdev.jxbrowser.js.JsAccessible
import com.teamdev.jxbrowser.js.JsObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.windows.AppRouter

/**
 * The dashboard page: the program's own HTML page of the tasks the AI service finds in the inbox
 * mail, shown in a browser of the web engine. The page calls back through the "dashboard" object
 * on its window: open(id) opens the item's conversation in the viewer, complete(id) (after the
 * page's confirm(), shown as the program's dialog) takes the task off the dashboard.
 */
class DashboardWebViewComponent(
    webViewEngine: WebViewEngine,
    private val scope: CoroutineScope,
    internal val userActionDialogComponent: UserActionDialogComponent,
    internal val appRouter: AppRouter,
    internal val conversationRepository: ConversationRepository = ServiceLocator.conversationRepository,
    internal val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
    private val messageRepository: MessageRepository = ServiceLocator.messageRepository,
    private val aiIntelligenceController: AiIntelligenceController = ServiceLocator.aiIntelligenceController,
    private val mailActions: MailActions = ServiceLocator.mailActions,
) {
    /** One task on the page. */
    data class Item(val id: AiDashboardId, val subject: String, val dueDate: String?, val emailSubject: String, val from: String?)

    /**
     * Owned by this component and closed by close().
     */
    val browser: Browser = webViewEngine.newBrowser()
    /**
     * Filled by loadItems, read by page for each row's status text, and cleared by completeTask.
     */
    private val cache = DashboardCache(AiExtractionType.Task)
    /**
     * The last search text, which reload filters by.
     */
    private var query = ""

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    /** The tasks the page shows, after the search. */
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    init {
        // The callback only launches a coroutine, which shows the dialog and gives the answer to
        // the browser through tell.
        browser.set(ConfirmCallback::class.java, ConfirmCallback { params, tell ->
            scope.launch { confirmWithDialog(params, tell) }
        })
        // Installed once, on the main frame present at construction; if there is no main frame, no
        // bridge is set.
        browser.mainFrame().ifPresent { frame ->
            frame.executeJavaScript<JsObject>("window")?.putProperty("dashboard", Bridge())
        }
    }

    /** The page's window object "dashboard". */
    inner class Bridge {
        /**
         * JsAccessible lets the page call this method. The work is launched so that the browser's
         * call returns at once.
         */
        @JsAccessible
        fun open(itemId: String) {
            scope.launch { showConversationViewer(itemId) }
        }

        @JsAccessible
        fun complete(itemId: String) {
            scope.launch { completeTask(itemId) }
        }
    }

    /** Shows only the tasks whose text holds every word of [query]. */
    fun search(query: String) {
        // Stored before the reload, so the reload reads the new text.
        this.query = query
        scope.launch { reload() }
    }

    /** Reads the tasks of the inbox mail again and shows them. */
    suspend fun reload() {
        // Loading runs on the Default dispatcher, away from the caller's thread.
        val all = withContext(Dispatchers.Default) { loadItems() }
        // Words are split on any run of whitespace and lowercased. An empty query leaves no words,
        // and all() over no words is true, so every task is shown. For example, "Budget  q3" gives
        // budget and q3, and a task whose subject is Q3 budget review matches.
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val shown = all.filter { item ->
            val text = listOfNotNull(item.subject, item.emailSubject, item.from, item.dueDate).joinToString(" ").lowercase()
            words.all { it in text }
        }
        // Published before the page is built, so the flow and the page show the same filtered
        // list.
        _items.value = shown
        val html = page(shown)
        browser.mainFrame().ifPresent { it.loadHtml(html) }
    }

    private suspend fun loadItems(): List<Item> {
        // A virtual all-inboxes folder of the combined account, read with conversations turned off
        // so that each message stands alone.
        val inbox = Folder(
            VirtualMailbox.getVirtualMailboxId(VirtualMailbox.COMBINED_ACCOUNT_ID, Folder.TYPE_ALL_INBOXES),
            VirtualMailbox.COMBINED_ACCOUNT_ID, null, null, Folder.TYPE_ALL_INBOXES,
        )
        val option = MessageOption().apply { useConversation = false }
        return conversationRepository.getMessages(Account.unifiedAccount, inbox, option).flatMap { it.messages }.flatMap { m ->
            val extraction = aiIntelligenceController.extract(m.id) ?: return@flatMap emptyList()
            val ignored = messageRepository.getUnifiedIgnoreTaskIds(m.id).map { it.id }.toSet()
            // Tasks with no id, or on the message's ignore list, are skipped, so the non-null
            // assertion below holds.
            extraction.tasks.filter { it.taskId != null && it.taskId !in ignored }.map { task ->
                val id = AiDashboardId(AiExtractionType.Task, m.id, task.taskId!!)
                cache.cacheItem(id, extraction)
                // Uses the sender's name, or the sender's address when there is no name.
                Item(id, task.subject.orEmpty(), task.dueDate, m.subject, m.fromName ?: m.fromAddress)
            }
        }
    }

    /** Takes a task the user marked done off the dashboard. */
    private suspend fun completeTask(itemId: String) {
        val id = AiDashboardId.create(itemId)
        // An unknown message ends the call with nothing changed.
        val message = messageRepository.getMessage(id.emailId) ?: return
        mailActions.ignoreTask(message.conversationId, id.itemId)
        cache.clearCacheItem(id)
        reload()
    }

    private suspend fun page(items: List<Item>): String {
        val open = getString(Res.string.dashboard_open)
        val done = getString(Res.string.dashboard_done)
        val rows = items.map { item ->
            val status = cache.restoreCacheItem(item.id)
            // The text is escaped for a single-quoted JavaScript string first, then the whole
            // onclick text is escaped for the HTML attribute. A subject like it's "done" survives
            // both layers: the quote becomes \' and each double quote becomes &quot;.
            val confirm = js(getString(Res.string.dashboard_confirm_done, item.subject))
            """<div class="task"><p>${html(item.subject)}</p>
              |<p class="meta">${html(listOfNotNull(item.from, item.emailSubject, item.dueDate, status).joinToString(" · "))}</p>
              |<p><a onclick="${html("dashboard.open('${js(item.id.toString())}')")}">${html(open)}</a>
              | <a onclick="${html("if (confirm('$confirm')) dashboard.complete('${js(item.id.toString())}')")}">${html(done)}</a></p></div>""".trimMargin()
        }.joinToString("\n")
        // With no rows, the body is a single empty-state paragraph.
        val body = rows.ifEmpty { "<p>${html(getString(Res.string.dashboard_empty))}</p>" }
        return """<!DOCTYPE html>
            |<html><head><meta charset="utf-8"><title>${html(getString(Res.string.ai_dashboard))}</title></head>
            |<body><h2>${html(getString(Res.string.dashboard_tasks))}</h2>
            |$body
            |</body></html>""".trimMargin()
    }

    /**
     * Closes the browser; the pane calls this when it is destroyed.
     */
    fun close() = browser.close()

    /**
     * & is replaced first, so the entities added by the later replacements aren't escaped again;
     * e.g. a<b becomes a&lt;b, not a&amp;lt;b.
     */
    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before each quote
     * isn't doubled too.
     */
    private fun js(text: String) = text.replace("\\", "\\\\").replace("'", "\\'")
}
