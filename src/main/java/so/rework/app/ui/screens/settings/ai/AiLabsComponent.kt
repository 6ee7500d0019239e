/*
 * Contract for the AI labs settings screen, which also inherits from ProgressBehaviorComponent.
 * Current values are exposed as StateFlows for the UI to collect, and each change goes in through
 * a set or change method that takes the new value. Several settings come as a pair of flags, one
 * prefixed show and one prefixed use.
 */
package so.rework.app.ui.screens.settings.ai

import com.ninefolders.hd3.domain.locale.AiLanguage
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.rework.foundation.model.ai.AiAnswerSetting
import com.rework.foundation.model.ai.AiModelName
import com.rework.foundation.model.ai.AiService
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.components.dropdowns.DropDownOption
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent

interface AiLabsComponent : ProgressBehaviorComponent {
    val language: StateFlow<AiLanguage>
    /**
     * This is a static list, not a flow. AiLanguageMenuItems renders one entry for each item and
     * passes that item's value to setAiLanguage.
     */
    val languageOptions: List<DropDownOption<AiLanguage>>
    /**
     * The whole AiExtractionConfig; setAiExtraction turns only its useExtraction on or off.
     */
    val showAiExtraction: StateFlow<AiExtractionConfig>
    val showAiReply: StateFlow<Boolean>
    val showSearchReform: StateFlow<Boolean>
    val useAiDashboard: StateFlow<Boolean>
    val showUseAiDashboard: StateFlow<Boolean>
    /**
     * Unlike most flags here, this one, showUseAiSearchReform and showInformationAiOrganize are
     * plain values with no flow to collect, so a screen gets no notification when they change.
     */
    val showUseAiReply: Boolean
    val showUseAiSearchReform: Boolean
    val showUseForceAiSummaryAndOrganize: StateFlow<Boolean>
    val useForceAiSummaryAndOrganize: StateFlow<Boolean>
    val showInformationAiOrganize: Boolean
    val useInformationAiOrganize: StateFlow<Boolean>
    val aiModelState: StateFlow<AiModelState>
    val showAiOption: StateFlow<Boolean>
    val showUseThreadViewInDashboard: StateFlow<Boolean>
    val useThreadViewInDashboard: StateFlow<Boolean>
    val showUseExtractionTracking: StateFlow<Boolean>
    val useExtractionTracking: StateFlow<Boolean>

    fun setAiExtraction(value: Boolean)
    fun setUseAiReply(value: Boolean)
    fun setUseShowSearchReform(value: Boolean)
    fun setAiLanguage(value: AiLanguage)
    fun setUseThreadViewInDashboard(value: Boolean)
    fun setUseExtractionTracking(value: Boolean)
    fun setUpdateAiInfo(value: Boolean)
    fun setUseForceAiSummaryAndOrganize(value: Boolean)
    fun setShowAiDashboard(value: Boolean)
    fun changeAiPromptModel(service: AiService, modelName: AiModelName)

    val aiAnswerSetting: StateFlow<AiAnswerSetting>
    fun changeAnswerNumberOfDoc(numberOfDoc: Int)
}
