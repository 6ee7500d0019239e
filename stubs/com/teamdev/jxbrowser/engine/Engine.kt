/*
 * Stand-in for JxBrowser's engine (the Chromium library, not served by Maven Central). It creates
 * the browser stand-ins of this folder, which keep the HTML they are given and show its text; no
 * Chromium runs. Only the members the program calls.
 */
package com.teamdev.jxbrowser.engine

import com.teamdev.jxbrowser.browser.Browser
import java.util.concurrent.CopyOnWriteArrayList

class Engine private constructor() {
    private val browsers = CopyOnWriteArrayList<Browser>()

    @Volatile
    var isClosed: Boolean = false
        private set

    fun newBrowser(): Browser {
        check(!isClosed) { "The engine is closed" }
        return Browser().also { browsers += it }
    }

    /** Closes every browser created on this engine. */
    fun close() {
        if (isClosed) return
        isClosed = true
        browsers.forEach { it.close() }
        browsers.clear()
    }

    companion object {
        @JvmStatic
        fun newInstance(): Engine = Engine()
    }
}
