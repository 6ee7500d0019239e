/*
 * Stand-in for JxBrowser's browser (see engine/Engine.kt): one page in its main frame, event
 * observers, the callbacks the program registers, and find-in-page.
 */
package com.teamdev.jxbrowser.browser

import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback
import com.teamdev.jxbrowser.browser.event.BrowserClosed
import com.teamdev.jxbrowser.event.Observer
import com.teamdev.jxbrowser.event.Subscription
import com.teamdev.jxbrowser.frame.Frame
import com.teamdev.jxbrowser.navigation.event.LoadFinished
import com.teamdev.jxbrowser.navigation.event.NavigationStarted
import com.teamdev.jxbrowser.search.TextFinder
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Browser internal constructor() {
    private class Listener(val type: Class<*>, val observer: Observer<Any>)

    private val frame = Frame(this)
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val callbacks = ConcurrentHashMap<Class<*>, Any>()
    private val finder = TextFinder { mainFrame().orElse(null) }

    @Volatile
    var isClosed: Boolean = false
        private set

    fun mainFrame(): Optional<Frame> = if (isClosed) Optional.empty() else Optional.of(frame)

    fun textFinder(): TextFinder = finder

    /** Calls [observer] with each event of [type] until the subscription is unsubscribed. */
    fun <E : Any> on(type: Class<E>, observer: Observer<E>): Subscription {
        @Suppress("UNCHECKED_CAST")
        val listener = Listener(type, observer as Observer<Any>)
        listeners += listener
        return Subscription { listeners.remove(listener) }
    }

    fun <C : Any> set(type: Class<C>, callback: C) {
        callbacks[type] = callback
    }

    fun <C : Any> get(type: Class<C>): C? = type.cast(callbacks[type])

    fun remove(type: Class<*>) {
        callbacks.remove(type)
    }

    fun close() {
        if (isClosed) return
        isClosed = true
        fire(BrowserClosed(this))
        listeners.clear()
        callbacks.clear()
    }

    internal fun fire(event: Any) {
        listeners.filter { it.type.isInstance(event) }.forEach { it.observer.on(event) }
    }

    internal fun navigationStarted(url: String) = fire(NavigationStarted(url))

    internal fun loadFinished(url: String) = fire(LoadFinished(url))

    /** The user asked for a context menu over [linkUrl] (or none); the registered callback is told. */
    internal fun showContextMenu(linkUrl: String?, linkText: String?) {
        val callback = get(ShowContextMenuCallback::class.java) ?: return
        val selected = frame.selectionAsText()
        // The Action given here does nothing on close(), whereas JxBrowser's closes the menu. The
        // parameters carry only the link and the frame's selection.
        callback.on(object : ShowContextMenuCallback.Params {
            override fun linkUrl() = linkUrl.orEmpty()
            override fun linkText() = linkText.orEmpty()
            override fun selectedText() = selected
        }, ShowContextMenuCallback.Action { })
    }
}
