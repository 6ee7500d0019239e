/*
 * Stand-in for JxBrowser's browser events (see engine/Engine.kt).
 */
package com.teamdev.jxbrowser.browser.event

import com.teamdev.jxbrowser.browser.Browser

/** The browser was closed. */
class BrowserClosed(private val browser: Browser) {
    fun browser(): Browser = browser
}
