/*
 * Backs the AI settings screen. Every option is read from PreferenceRepository once, at
 * construction, into a StateFlow, and each setter writes the preference first and then updates the
 * flow. The three extraction switches share one AiExtractionConfig and change together through
 * updateExtraction. The dashboard switch also shows or hides its thread-view option. Progress
 * handling is delegated to a DefaultProgressBehaviorComponent running in the component's lifecycle
 * coroutine scope.
 */
package so.rework.app.ui.screens.settings.ai

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.locale.AiLanguage
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.rework.foundation.model.ai.AiAnswerSetting
import com.rework.foundation.model.ai.AiModelName
import com.rework.foundation.model.ai.AiPromptModel
import com.rework.foundation.model.ai.AiService
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.components.dropdowns.DropDownOption
import so.rework.app.ui.model.LanguageOptions
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.ProgressBehaviorComponent

/**
 * The AI settings, read from and written to the preferences.
 */
class DefaultAiLabsComponent(
    componentContext: ComponentContext,
    private val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
) : AiLabsComponent,
    AiGeneralComponent,
    ComponentContext by componentContext,
    ProgressBehaviorComponent by DefaultProgressBehaviorComponent(componentContext.coroutineScope()) {

    /**
     * Each LanguageOptions locale becomes an option whose tag is its BCP 47 language tag and whose
     * label is the language's English name; for example, Locale.GERMAN gives tag de and label
     * German.
     */
    override val languageOptions: List<DropDownOption<AiLanguage>> = LanguageOptions.entries.map {
        val language = AiLanguage(it.value.toLanguageTag(), it.value.getDisplayLanguage(Locale.ENGLISH))
        DropDownOption(language, language.displayName)
    }
    /**
     * The stored tag picks the option. An unset or unknown tag falls back to the first option.
     */
    private val _language = MutableStateFlow(
        languageOptions.firstOrNull { it.value.tag == preferenceRepository.aiLanguage }?.value ?: languageOptions.first().value
    )
    override val language: StateFlow<AiLanguage> = _language.asStateFlow()

    /**
     * One stored config drives four flows: this one and the info, tracking and tracking-visibility
     * flows below.
     */
    private val _showAiExtraction = MutableStateFlow(preferenceRepository.getAiExtractionConfig())
    override val showAiExtraction: StateFlow<AiExtractionConfig> = _showAiExtraction.asStateFlow()
    private val _showAiReply = MutableStateFlow(preferenceRepository.showAiReply)
    override val showAiReply: StateFlow<Boolean> = _showAiReply.asStateFlow()
    private val _showSearchReform = MutableStateFlow(preferenceRepository.useAiSearchReform)
    override val showSearchReform: StateFlow<Boolean> = _showSearchReform.asStateFlow()
    private val _useAiDashboard = MutableStateFlow(preferenceRepository.useAiDashboard)
    override val useAiDashboard: StateFlow<Boolean> = _useAiDashboard.asStateFlow()
    /**
     * These visibility flags are constant; nothing in this class changes them.
     */
    override val showUseAiDashboard: StateFlow<Boolean> = MutableStateFlow(true)
    override val showUseAiReply: Boolean = true
    override val showUseAiSearchReform: Boolean = true
    override val showUseForceAiSummaryAndOrganize: StateFlow<Boolean> = MutableStateFlow(true)
    private val _useForceAiSummaryAndOrganize = MutableStateFlow(preferenceRepository.useForceAiSummaryAndOrganize)
    override val useForceAiSummaryAndOrganize: StateFlow<Boolean> = _useForceAiSummaryAndOrganize.asStateFlow()
    override val showInformationAiOrganize: Boolean = true
    /**
     * Starts from the stored config's useInfo and afterwards follows it through updateExtraction.
     */
    private val _useInformationAiOrganize = MutableStateFlow(_showAiExtraction.value.useInfo)
    override val useInformationAiOrganize: StateFlow<Boolean> = _useInformationAiOrganize.asStateFlow()
    /**
     * This is initialised during construction, so modelState may only use preferenceRepository,
     * which is already set by then.
     */
    private val _aiModelState = MutableStateFlow(modelState())
    override val aiModelState: StateFlow<AiModelState> = _aiModelState.asStateFlow()
    /**
     * The != false test treats a null result from getUseAi() as on.
     */
    override val showAiOption: StateFlow<Boolean> = MutableStateFlow(preferenceRepository.getUseAi() != false)
    // The dashboard's own options matter only while the dashboard is used.
    private val _showUseThreadViewInDashboard = MutableStateFlow(_useAiDashboard.value)
    override val showUseThreadViewInDashboard: StateFlow<Boolean> = _showUseThreadViewInDashboard.asStateFlow()
    private val _useThreadViewInDashboard = MutableStateFlow(preferenceRepository.getUseThreadViewInDashboard())
    override val useThreadViewInDashboard: StateFlow<Boolean> = _useThreadViewInDashboard.asStateFlow()
    // Tracking follows extracted tasks, so it is offered only while extraction is on.
    private val _showUseExtractionTracking = MutableStateFlow(_showAiExtraction.value.useExtraction)
    override val showUseExtractionTracking: StateFlow<Boolean> = _showUseExtractionTracking.asStateFlow()
    private val _useExtractionTracking = MutableStateFlow(_showAiExtraction.value.useTracking)
    override val useExtractionTracking: StateFlow<Boolean> = _useExtractionTracking.asStateFlow()
    private val _aiAnswerSetting = MutableStateFlow(AiAnswerSetting(preferenceRepository.aiAnswerNumberOfDocument))
    override val aiAnswerSetting: StateFlow<AiAnswerSetting> = _aiAnswerSetting.asStateFlow()

    /**
     * Not an override itself; it is exposed through isAISummaryEnabled and set by
     * updateAISummaryEnabled.
     */
    private val _aiSummaryEnabled = MutableStateFlow(preferenceRepository.useAiSummary)
    private val _showAiIntro = MutableStateFlow(preferenceRepository.showAiIntro)
    override val showAiIntro: StateFlow<Boolean> = _showAiIntro.asStateFlow()

    /**
     * Builds one AiPromptModel per service: summary, extraction, signature and local answer. A
     * service with no stored name gets the first entry of AiModelName.fullModel.
     */
    private fun modelState(): AiModelState {
        fun model(service: AiService) = AiPromptModel(
            service,
            AiModelName(preferenceRepository.getAiModelName(service) ?: AiModelName.fullModel.first().name),
        )
        return AiModelState(model(AiService.Summary), model(AiService.Extraction), model(AiService.Signature), model(AiService.LocalAnswer))
    }

    /**
     * Reads the current config from the preferences, not from the flow, and applies block. It then
     * stores the result and pushes each field to its flow, so the four flows stay in step.
     */
    private fun updateExtraction(block: (AiExtractionConfig) -> AiExtractionConfig) {
        val config = block(preferenceRepository.getAiExtractionConfig())
        preferenceRepository.setAiExtractionConfig(config)
        _showAiExtraction.value = config
        _useInformationAiOrganize.value = config.useInfo
        _useExtractionTracking.value = config.useTracking
        _showUseExtractionTracking.value = config.useExtraction
    }

    /**
     * Turning extraction off hides the tracking option but leaves the stored useTracking value
     * unchanged.
     */
    override fun setAiExtraction(value: Boolean) = updateExtraction { it.copy(useExtraction = value) }

    override fun setUseAiReply(value: Boolean) {
        preferenceRepository.showAiReply = value
        _showAiReply.value = value
    }

    override fun setUseShowSearchReform(value: Boolean) {
        preferenceRepository.useAiSearchReform = value
        _showSearchReform.value = value
    }

    /**
     * Only the tag is stored; at the next construction it is matched back against languageOptions.
     */
    override fun setAiLanguage(value: AiLanguage) {
        preferenceRepository.aiLanguage = value.tag
        _language.value = value
    }

    override fun setUseThreadViewInDashboard(value: Boolean) {
        preferenceRepository.setUseThreadViewInDashboard(value)
        _useThreadViewInDashboard.value = value
    }

    override fun setUseExtractionTracking(value: Boolean) = updateExtraction { it.copy(useTracking = value) }

    override fun setUpdateAiInfo(value: Boolean) = updateExtraction { it.copy(useInfo = value) }

    override fun setUseForceAiSummaryAndOrganize(value: Boolean) {
        preferenceRepository.useForceAiSummaryAndOrganize = value
        _useForceAiSummaryAndOrganize.value = value
    }

    /**
     * The thread-view option is shown exactly while the dashboard is in use.
     */
    override fun setShowAiDashboard(value: Boolean) {
        preferenceRepository.useAiDashboard = value
        _useAiDashboard.value = value
        _showUseThreadViewInDashboard.value = value
    }

    /**
     * Rebuilds the whole state from the preferences, so all four services are reread, not only the
     * one that changed.
     */
    override fun changeAiPromptModel(service: AiService, modelName: AiModelName) {
        preferenceRepository.setAiModelName(service, modelName.name)
        _aiModelState.value = modelState()
    }

    /**
     * For example, 0 or -5 store 1, while 7 is kept as it is.
     */
    override fun changeAnswerNumberOfDoc(numberOfDoc: Int) {
        // At least one email is read to answer.
        val count = numberOfDoc.coerceAtLeast(1)
        // The clamped count is both stored and published, so the flow never shows a value below 1.
        preferenceRepository.aiAnswerNumberOfDocument = count
        _aiAnswerSetting.value = AiAnswerSetting(count)
    }

    /**
     * Each call returns a new read-only view of the same flow.
     */
    override fun isAISummaryEnabled(): StateFlow<Boolean> = _aiSummaryEnabled.asStateFlow()

    override fun updateAISummaryEnabled(enabled: Boolean) {
        preferenceRepository.useAiSummary = enabled
        _aiSummaryEnabled.value = enabled
    }

    override fun updateAiIntro(show: Boolean) {
        preferenceRepository.showAiIntro = show
        _showAiIntro.value = show
    }

    /**
     * Takes the same path as setAiExtraction.
     */
    override fun updateShowAiExtraction(show: Boolean) = setAiExtraction(show)
}
