package com.ninefolders.hd3.domain.model

/** Which AI extractions run on messages. */
data class AiExtractionConfig(
    val useExtraction: Boolean = true,
    val useInfo: Boolean = true,
    val useTracking: Boolean = true
)
