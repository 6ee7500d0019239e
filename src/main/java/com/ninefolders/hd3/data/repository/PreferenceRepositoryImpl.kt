/*
 * Keeps the app's preferences as keys of one JsonFile, reading on every get and writing through on
 * every set. A missing key yields the default written beside it, so defaults are not stored until
 * a value is set. For nullable properties, setting null removes the key through JsonFile.put.
 * Enum-valued settings are stored by name, and a name that matches no entry reads as the default.
 * Per-account settings live in a nested object under "account." plus the account id.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.domain.logging.LoggingLevel
import com.ninefolders.hd3.domain.model.AccountSettings
import com.ninefolders.hd3.domain.model.AiExtractionConfig
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.SelectionBehavior
import com.ninefolders.hd3.domain.model.ThreadFilter
import com.rework.foundation.model.ai.AiService
import org.json.JSONObject
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import java.util.UUID

class PreferenceRepositoryImpl(private val prefs: JsonFile) : PreferenceRepository {
    override var windowSizeWidth: Float?
        get() = prefs.optFloat("windowSizeWidth")
        set(value) = prefs.put("windowSizeWidth", value)
    override var windowSizeHeight: Float?
        get() = prefs.optFloat("windowSizeHeight")
        set(value) = prefs.put("windowSizeHeight", value)
    override var showAiReply: Boolean
        get() = prefs.optBoolean("showAiReply") ?: true
        set(value) = prefs.put("showAiReply", value)
    override var organizeByThread: Boolean
        get() = prefs.optBoolean("organizeByThread") ?: true
        set(value) = prefs.put("organizeByThread", value)

    /**
     * Created on first read as "RV" plus the first 30 hex digits of a dashless random UUID,
     * upper-cased, 32 characters in all. It is stored at once so later reads return the same
     * value.
     */
    override val deviceId: String
        get() = prefs.optString("deviceId") ?: ("RV" + UUID.randomUUID().toString().replace("-", "").take(30).uppercase())
            .also { prefs.put("deviceId", it) }

    /**
     * Null when never set, so callers can tell an unset choice from false.
     */
    override fun getUseAi(): Boolean? = prefs.optBoolean("useAi")
    override fun setUseAi(use: Boolean) = prefs.put("useAi", use)

    override fun getAiExtractionConfig(): AiExtractionConfig = AiExtractionConfig(
        useExtraction = prefs.optBoolean("aiUseExtraction") ?: true,
        useInfo = prefs.optBoolean("aiUseInfo") ?: true,
        useTracking = prefs.optBoolean("aiUseTracking") ?: true,
    )

    /**
     * All three flags are put in one write, so the file is saved once.
     */
    override fun setAiExtractionConfig(config: AiExtractionConfig) = prefs.write {
        it.put("aiUseExtraction", config.useExtraction).put("aiUseInfo", config.useInfo).put("aiUseTracking", config.useTracking)
    }

    /**
     * While unset, follows the current organizeByThread value.
     */
    override fun getUseThreadViewInDashboard(): Boolean = prefs.optBoolean("useThreadViewInDashboard") ?: organizeByThread

    // The settings window's values.
    override fun setUseThreadViewInDashboard(use: Boolean) = prefs.put("useThreadViewInDashboard", use)
    override var aiLanguage: String?
        get() = prefs.optString("aiLanguage")
        set(value) = prefs.put("aiLanguage", value)
    override var useAiSearchReform: Boolean
        get() = prefs.optBoolean("useAiSearchReform") ?: false
        set(value) = prefs.put("useAiSearchReform", value)
    override var useAiDashboard: Boolean
        get() = prefs.optBoolean("useAiDashboard") ?: true
        set(value) = prefs.put("useAiDashboard", value)
    override var useForceAiSummaryAndOrganize: Boolean
        get() = prefs.optBoolean("useForceAiSummaryAndOrganize") ?: false
        set(value) = prefs.put("useForceAiSummaryAndOrganize", value)
    override var useAiSummary: Boolean
        get() = prefs.optBoolean("useAiSummary") ?: true
        set(value) = prefs.put("useAiSummary", value)
    override var showAiIntro: Boolean
        get() = prefs.optBoolean("showAiIntro") ?: true
        set(value) = prefs.put("showAiIntro", value)
    /**
     * Defaults to 5 when unset.
     */
    override var aiAnswerNumberOfDocument: Int
        get() = prefs.optInt("aiAnswerNumberOfDocument") ?: 5
        set(value) = prefs.put("aiAnswerNumberOfDocument", value)
    /**
     * Each AI service has its own key, built from its enum name.
     */
    override fun getAiModelName(service: AiService): String? = prefs.optString("aiModel.${service.name}")
    override fun setAiModelName(service: AiService, name: String) = prefs.put("aiModel.${service.name}", name)
    override var loggingLevel: LoggingLevel
        get() = prefs.optString("loggingLevel")?.let { v -> LoggingLevel.entries.firstOrNull { it.name == v } } ?: LoggingLevel.Error
        set(value) = prefs.put("loggingLevel", value.name)
    override var chatEnabled: Boolean
        get() = prefs.optBoolean("chatEnabled") ?: true
        set(value) = prefs.put("chatEnabled", value)
    override var downloadsPath: String?
        get() = prefs.optString("downloadsPath")
        set(value) = prefs.put("downloadsPath", value)
    override var threadFilter: Int
        get() = prefs.optInt("threadFilter") ?: (ThreadFilter.SENT or ThreadFilter.ARCHIVE)
        set(value) = prefs.put("threadFilter", value)
    override var readingPane: ReadingPane
        get() = prefs.optString("readingPane")?.let { v -> ReadingPane.entries.firstOrNull { it.name == v } } ?: ReadingPane.Right
        set(value) = prefs.put("readingPane", value.name)
    override var selectionBehavior: SelectionBehavior
        get() = prefs.optString("selectionBehavior")?.let { v -> SelectionBehavior.entries.firstOrNull { it.name == v } } ?: SelectionBehavior.OpenNext
        set(value) = prefs.put("selectionBehavior", value.name)

    override fun getAccountSettings(accountId: Long): AccountSettings = prefs.read { root ->
        val o = root.optJSONObject("account.$accountId") ?: return@read AccountSettings()
        val d = AccountSettings()
        val folders = o.optJSONObject("systemFolders")
        // Each missing field falls back to the default instance d. systemFolders keys are read
        // back with toInt, matching setAccountSettings, which writes them with toString.
        AccountSettings(
            emailSyncAutomatically = o.optBoolean("emailSyncAutomatically", d.emailSyncAutomatically),
            calendarSyncAutomatically = o.optBoolean("calendarSyncAutomatically", d.calendarSyncAutomatically),
            contactSyncAutomatically = o.optBoolean("contactSyncAutomatically", d.contactSyncAutomatically),
            syncFrequency = o.optInt("syncFrequency", d.syncFrequency),
            useInboxCategories = o.optBoolean("useInboxCategories", d.useInboxCategories),
            inboxCategoryOptions = o.optInt("inboxCategoryOptions", d.inboxCategoryOptions),
            systemFolders = folders?.keySet()?.associate { it.toInt() to folders.getLong(it) }.orEmpty(),
        )
    }

    /**
     * Replaces the account's whole object, so any key not written here is dropped.
     */
    override fun setAccountSettings(accountId: Long, settings: AccountSettings) = prefs.write {
        it.put("account.$accountId", JSONObject()
            .put("emailSyncAutomatically", settings.emailSyncAutomatically)
            .put("calendarSyncAutomatically", settings.calendarSyncAutomatically)
            .put("contactSyncAutomatically", settings.contactSyncAutomatically)
            .put("syncFrequency", settings.syncFrequency)
            .put("useInboxCategories", settings.useInboxCategories)
            .put("inboxCategoryOptions", settings.inboxCategoryOptions)
            .put("systemFolders", JSONObject(settings.systemFolders.mapKeys { e -> e.key.toString() })))
    }
}
