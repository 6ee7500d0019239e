/*
 * Holds one context-menu action and its parameter, and forwards them to the thread detail
 * component when run is called.
 */
package so.rework.app.ui.screens.mail.detail.threads

import so.rework.app.ui.model.WebContextAction
import so.rework.app.ui.model.WebContextParam

internal class WebItemActionRunner(
    private val component: ThreadDetailComponent,
    private val action: WebContextAction,
    private val param: WebContextParam,
) {
    suspend fun run() {
        component.onActionWebItem(action, param)
    }
}
