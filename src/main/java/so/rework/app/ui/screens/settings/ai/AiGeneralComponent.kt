/*
 * General AI settings contract: each value is observed as a StateFlow and changed through an
 * update method, and extraction is read as a whole config but set by a Boolean.
 */
package so.rework.app.ui.screens.settings.ai

import com.ninefolders.hd3.domain.model.AiExtractionConfig
import kotlinx.coroutines.flow.StateFlow

interface AiGeneralComponent {
    fun isAISummaryEnabled(): StateFlow<Boolean>
    val showAiIntro: StateFlow<Boolean>
    val showAiExtraction: StateFlow<AiExtractionConfig>

    fun updateAISummaryEnabled(enabled: Boolean)
    fun updateAiIntro(show: Boolean)
    fun updateShowAiExtraction(show: Boolean)
}
