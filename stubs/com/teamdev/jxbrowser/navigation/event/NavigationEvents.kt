/*
 * Stand-in for JxBrowser's navigation events (see engine/Engine.kt): a page load starts, is
 * redirected, finishes.
 */
package com.teamdev.jxbrowser.navigation.event

class NavigationStarted(private val url: String) {
    fun url(): String = url
}

class NavigationRedirected(private val url: String) {
    fun destinationUrl(): String = url
}

class LoadFinished(private val url: String) {
    fun url(): String = url
}
