package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.logging.LoggingLevel
import com.ninefolders.hd3.domain.model.AccountSettings
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.SelectionBehavior
import com.rework.foundation.model.ai.AiService

/** The user's settings, kept between runs. */
interface PreferenceRepository {
    var windowSizeWidth: Float?
    var windowSizeHeight: Float?
    var showAiReply: Boolean
    var organizeByThread: Boolean
    /** The id this installation signs in with, made once. */
    val deviceId: String

    fun getUseAi(): Boolean?
    fun setUseAi(use: Boolean)
    fun getAiExtractionConfig(): AiExtractionConfig
    fun setAiExtractionConfig(config: AiExtractionConfig)
    fun getUseThreadViewInDashboard(): Boolean

    // The settings window's values.
    fun setUseThreadViewInDashboard(use: Boolean)
    /** The language AI answers are written in, as a BCP 47 tag; null for the program's default. */
    var aiLanguage: String?
    var useAiSearchReform: Boolean
    var useAiDashboard: Boolean
    var useForceAiSummaryAndOrganize: Boolean
    var useAiSummary: Boolean
    var showAiIntro: Boolean
    /** How many emails Office Oracle reads to answer a question. */
    var aiAnswerNumberOfDocument: Int
    fun getAiModelName(service: AiService): String?
    fun setAiModelName(service: AiService, name: String)
    var loggingLevel: LoggingLevel
    var chatEnabled: Boolean
    /** The folder attachments are saved to; null for the system's downloads folder. */
    var downloadsPath: String?
    /** ThreadFilter bits: which folders' messages join a conversation. */
    var threadFilter: Int
    var readingPane: ReadingPane
    var selectionBehavior: SelectionBehavior
    fun getAccountSettings(accountId: Long): AccountSettings
    fun setAccountSettings(accountId: Long, settings: AccountSettings)
}
