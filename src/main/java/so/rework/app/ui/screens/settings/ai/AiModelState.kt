/*
 * Groups the prompt models for summary, extraction, signature and answer, each of which may be
 * null.
 */
package so.rework.app.ui.screens.settings.ai

import com.rework.foundation.model.ai.AiPromptModel

data class AiModelState(
    val summary: AiPromptModel?,
    val extraction: AiPromptModel?,
    val signature: AiPromptModel?,
    val answer: AiPromptModel?,
) {
    /**
     * This is true when summary, extraction or signature is set; a model set only for answer still
     * leaves it false.
     */
    val isValid: Boolean get() = summary != null || extraction != null || signature != null
}
