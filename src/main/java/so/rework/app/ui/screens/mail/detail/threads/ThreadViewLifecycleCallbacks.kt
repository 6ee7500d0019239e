/*
 * Releases the thread view's browser hooks when the lifecycle is destroyed: it unregisters the
 * default callbacks and ends the browser-closed and load-finished subscriptions, plus the owner's
 * redirect and start subscriptions when they are set.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.arkivanov.essenty.lifecycle.Lifecycle
import com.teamdev.jxbrowser.callback.internal.DefaultCallbacks
import com.teamdev.jxbrowser.event.Subscription

class ThreadViewLifecycleCallbacks(
    private val defaultCallbacks: DefaultCallbacks,
    private val onBrowserClosed: Subscription,
    private val onLoadFinished: Subscription,
    private val owner: ThreadViewWebComponent,
) : Lifecycle.Callbacks {
    override fun onDestroy() {
        defaultCallbacks.unregister()
        onBrowserClosed.unsubscribe()
        onLoadFinished.unsubscribe()
        owner.onRedirected?.unsubscribe()
        owner.onStarted?.unsubscribe()
    }
}
