package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.model.AiExtractionConfig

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
}
