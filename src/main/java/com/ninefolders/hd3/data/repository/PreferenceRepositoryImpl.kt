package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.domain.model.AiExtractionConfig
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

    override val deviceId: String
        get() = prefs.optString("deviceId") ?: ("RV" + UUID.randomUUID().toString().replace("-", "").take(30).uppercase())
            .also { prefs.put("deviceId", it) }

    override fun getUseAi(): Boolean? = prefs.optBoolean("useAi")
    override fun setUseAi(use: Boolean) = prefs.put("useAi", use)

    override fun getAiExtractionConfig(): AiExtractionConfig = AiExtractionConfig(
        useExtraction = prefs.optBoolean("aiUseExtraction") ?: true,
        useInfo = prefs.optBoolean("aiUseInfo") ?: true,
        useTracking = prefs.optBoolean("aiUseTracking") ?: true,
    )

    override fun setAiExtractionConfig(config: AiExtractionConfig) = prefs.write {
        it.put("aiUseExtraction", config.useExtraction).put("aiUseInfo", config.useInfo).put("aiUseTracking", config.useTracking)
    }

    override fun getUseThreadViewInDashboard(): Boolean = prefs.optBoolean("useThreadViewInDashboard") ?: organizeByThread
}
