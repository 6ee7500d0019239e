/*
 * Stand-in for JxBrowser's frame (see engine/Engine.kt): keeps the HTML it is given, answers its
 * text and selection, and accepts and records the scripts it is asked to run (no script engine
 * runs them; "window" answers the window object the program puts its host objects on).
 */
package com.teamdev.jxbrowser.frame

import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.js.JsObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Frame internal constructor(private val browser: Browser) {
    private val scripts = CopyOnWriteArrayList<String>()
    private val window = JsObject()
    private val _document = MutableStateFlow(PageDocument(emptyList()))
    internal val document: StateFlow<PageDocument> = _document
    private val _selection = MutableStateFlow<PageRun?>(null)
    internal val selection: StateFlow<PageRun?> = _selection

    @Volatile
    private var html: String = ""

    fun browser(): Browser = browser

    /** Shows [html] in place of the current page. */
    fun loadHtml(html: String) {
        browser.navigationStarted("about:blank")
        this.html = html
        _selection.value = null
        _document.value = PageDocument.parse(html)
        browser.loadFinished("about:blank")
    }

    fun html(): String = html

    fun text(): String = _document.value.text

    /** Runs [script]: it is recorded; "window" answers the window object, anything else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> executeJavaScript(script: String): T? {
        scripts += script
        return if (script.trim() == "window") window as T else null
    }

    fun executeJavaScript(script: String, callback: Consumer<Any?>) {
        callback.accept(executeJavaScript<Any?>(script))
    }

    /** The scripts run so far, oldest first. */
    fun executedScripts(): List<String> = scripts.toList()

    fun selectionAsText(): String = _selection.value?.text.orEmpty()

    fun selectionAsHtml(): String = _selection.value?.html.orEmpty()

    internal fun select(run: PageRun?) {
        _selection.value = run
    }

    /**
     * What the page's onclick handler does: a call on a host object put on the window. A handler
     * `if (confirm('text')) call` first asks the browser's ConfirmCallback; only ok() makes the call.
     */
    internal fun runOnClick(script: String) {
        scripts += script
        val ask = CONFIRM.matchEntire(script.trim())
        if (ask == null) {
            window.call(script)
            return
        }
        val (message, call) = ask.destructured
        val callback = browser.get(com.teamdev.jxbrowser.browser.callback.ConfirmCallback::class.java) ?: return
        callback.on(
            object : com.teamdev.jxbrowser.browser.callback.ConfirmCallback.Params {
                override fun message() = message.replace(Regex("\\\\(.)"), "$1")
            },
            object : com.teamdev.jxbrowser.browser.callback.ConfirmCallback.Action {
                override fun ok() {
                    window.call(call)
                }

                override fun cancel() {}
            },
        )
    }

    private companion object {
        val CONFIRM = Regex("if\\s*\\(\\s*confirm\\('((?:[^'\\\\]|\\\\.)*)'\\)\\s*\\)\\s*(.+)")
    }
}
