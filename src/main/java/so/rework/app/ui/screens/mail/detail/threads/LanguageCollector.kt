/*
 * On each language change, once the owner is ready, sets the page language, then refreshes the AI
 * summary and the summary.
 */
package so.rework.app.ui.screens.mail.detail.threads

import kotlinx.coroutines.flow.FlowCollector

class LanguageCollector(
    private val owner: ThreadViewWebComponent,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (!owner.isReady) return
        owner.setLanguage(value)
        owner.onAiSummaryChanged()
        owner.onSummaryChanged()
    }
}
