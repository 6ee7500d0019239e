/*
 * Pushes page settings to the thread web view whenever the time format changes: once the owner is
 * ready, it sends the AI summary flag (false when unset), the current date format and the new time
 * format.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.domain.model.TimeFormatOption
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class TimeFormatCollector(
    private val owner: ThreadViewWebComponent,
) : FlowCollector<TimeFormatOption> {
    override suspend fun emit(value: TimeFormatOption) {
        if (!owner.isReady) return
        val useAi = owner.preferenceRepository.getUseAi()
        val json = JSONObject().apply {
            put("useAiSummary", useAi ?: false)
            put("dateFormat", owner.appStateManager.dateFormat.value.momentFormat)
            put("timeFormat", value.momentFormat)
        }
        owner.setSettings(json.toString(), true)
    }
}
