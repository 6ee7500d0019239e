/*
 * Stand-in for JxBrowser's set of callbacks a view registers on its browser (see
 * engine/Engine.kt): register() keeps them, unregister() removes them all from the browser.
 */
package com.teamdev.jxbrowser.callback.internal

import com.teamdev.jxbrowser.browser.Browser

class DefaultCallbacks(private val browser: Browser) {
    private val types = mutableListOf<Class<*>>()

    fun <C : Any> register(type: Class<C>, callback: C): DefaultCallbacks {
        browser.set(type, callback)
        types += type
        return this
    }

    fun unregister() {
        types.forEach { browser.remove(it) }
        types.clear()
    }
}
