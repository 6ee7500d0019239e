package so.rework.app.ui.model.store

import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.toolbar.EmailToolbarId

/**
 * The AI jobs run on messages: which features are in progress per message id, and the summaries
 * made so far (a summary's first line is its subject).
 */
class AiStateStore(private val controller: AiIntelligenceController = ServiceLocator.aiIntelligenceController) {
    private val _progress = MutableStateFlow<Map<Long, Set<AiFeature>>>(emptyMap())
    val progress: StateFlow<Map<Long, Set<AiFeature>>> = _progress.asStateFlow()
    private val _summaries = MutableStateFlow<Map<Long, String>>(emptyMap())
    val summaries: StateFlow<Map<Long, String>> = _summaries.asStateFlow()

    /**
     * Runs [requestAiList] on each conversation's newest message. A forced run
     * (ForceAISummaryAndOrganize) makes the summary again; otherwise a made one is kept.
     */
    suspend fun executeJob(toolbarId: EmailToolbarId, conversationIds: List<ConversationItemId>, requestAiList: List<AiFeature>) {
        val force = toolbarId == EmailToolbarId.ForceAISummaryAndOrganize
        for (id in conversationIds.map { it.rawId }.distinct()) {
            val features = requestAiList.toSet()
            _progress.update { it + (id to it[id].orEmpty() + features) }
            try {
                if (AiFeature.AiSummary in features && (force || id !in _summaries.value)) {
                    controller.summarize(id)?.let { text -> _summaries.update { it + (id to text) } }
                }
            } finally {
                _progress.update { m -> (m[id].orEmpty() - features).let { if (it.isEmpty()) m - id else m + (id to it) } }
            }
        }
    }
}

fun Set<AiFeature>.isLoading(feature: AiFeature): Boolean = feature in this
