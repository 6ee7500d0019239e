/*
 * Pushes page settings to the thread web view whenever the date format changes: once the owner is
 * ready, it sends the AI summary flag (false when unset), the new date format and the current time
 * format.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.domain.model.DateFormatOption
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class DateFormatCollector(
    private val owner: ThreadViewWebComponent,
) : FlowCollector<DateFormatOption> {
    override suspend fun emit(value: DateFormatOption) {
        if (!owner.isReady) return
        val useAi = owner.preferenceRepository.getUseAi()
        val json = JSONObject().apply {
            put("useAiSummary", useAi ?: false)
            put("dateFormat", value.momentFormat)
            put("timeFormat", owner.appStateManager.timeFormat.value.momentFormat)
        }
        owner.setSettings(json.toString(), true)
    }
}
