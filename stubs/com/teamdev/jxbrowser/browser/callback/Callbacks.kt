/*
 * Stand-in for JxBrowser's browser callbacks (see engine/Engine.kt): the page's confirm() and the
 * request to show a context menu. The program registers them with Browser.set.
 */
package com.teamdev.jxbrowser.browser.callback

/** The page called confirm(message); answer with tell.ok() or tell.cancel(). */
fun interface ConfirmCallback {
    fun on(params: Params, tell: Action)

    interface Params {
        fun message(): String
    }

    interface Action {
        fun ok()
        fun cancel()
    }
}

/** The user asked for a context menu over the page; [Params] name the link and the selection there. */
fun interface ShowContextMenuCallback {
    fun on(params: Params, tell: Action)

    interface Params {
        /** The link under the pointer, or "" when there is none. */
        fun linkUrl(): String
        fun linkText(): String
        /** The selected text of the page, or "" when nothing is selected. */
        fun selectedText(): String
    }

    fun interface Action {
        fun close()
    }
}
