/*
 * Labs settings for logging and chat. DefaultGeneralLabsComponent reads both from
 * PreferenceRepository into StateFlows and writes each one back when it is set. Whether the chat
 * option is shown is decided once, from whether any account exists, and does not change while the
 * component lives.
 */
package so.rework.app.ui.screens.settings.general

import com.arkivanov.decompose.ComponentContext
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.logging.LoggingLevel
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.ServiceLocator

interface GeneralLabsComponent {
    val showChatSetting: StateFlow<Boolean>
    val loggingLevel: StateFlow<LoggingLevel>
    val chatEnabled: StateFlow<Boolean>

    fun setLoggingLevel(level: LoggingLevel)
    fun setChatEnabled(enabled: Boolean)
}

/**
 * The logging level (applied to the program's log at once) and whether chat is on, kept in the
 * preferences.
 */
class DefaultGeneralLabsComponent(
    componentContext: ComponentContext,
    private val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
) : GeneralLabsComponent, ComponentContext by componentContext {
    // Chat needs a signed-in account.
    override val showChatSetting: StateFlow<Boolean> = MutableStateFlow(ServiceLocator.accountRepository.hasAccount())
    /**
     * Starts from the stored level. LogTimber is not set here, only in setLoggingLevel.
     */
    private val _loggingLevel = MutableStateFlow(preferenceRepository.loggingLevel)
    override val loggingLevel: StateFlow<LoggingLevel> = _loggingLevel.asStateFlow()
    private val _chatEnabled = MutableStateFlow(preferenceRepository.chatEnabled)
    override val chatEnabled: StateFlow<Boolean> = _chatEnabled.asStateFlow()

    /**
     * Stores the level, applies it to LogTimber, then publishes it, so the flow changes only after
     * the new level is in effect.
     */
    override fun setLoggingLevel(level: LoggingLevel) {
        preferenceRepository.loggingLevel = level
        LogTimber.setLevel(level)
        _loggingLevel.value = level
    }

    /**
     * Only stored and published; nothing here starts or stops chat.
     */
    override fun setChatEnabled(enabled: Boolean) {
        preferenceRepository.chatEnabled = enabled
        _chatEnabled.value = enabled
    }
}
