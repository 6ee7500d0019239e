/*
 * Stand-in for JxBrowser's event subscription and observer types (see engine/Engine.kt).
 */
package com.teamdev.jxbrowser.event

/** An event listener's registration; unsubscribe() removes the listener. */
fun interface Subscription {
    fun unsubscribe()
}

fun interface Observer<E> {
    fun on(event: E)
}
