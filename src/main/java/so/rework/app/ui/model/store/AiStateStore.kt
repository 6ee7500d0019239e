package so.rework.app.ui.model.store

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_no_contact
import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.rework.foundation.model.ai.AiExtraction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.getString
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.toolbar.EmailToolbarId

/**
 * The AI jobs run on messages: which features are in progress per message id, the summaries
 * made so far (a summary's first line is its subject) and the extractions (Organize). Extract
 * contacts saves the sender's signature as its contact card and shows it in a mail toast.
 */
class AiStateStore(private val controller: AiIntelligenceController = ServiceLocator.aiIntelligenceController) {
    private val _progress = MutableStateFlow<Map<Long, Set<AiFeature>>>(emptyMap())
    val progress: StateFlow<Map<Long, Set<AiFeature>>> = _progress.asStateFlow()
    private val _summaries = MutableStateFlow<Map<Long, String>>(emptyMap())
    val summaries: StateFlow<Map<Long, String>> = _summaries.asStateFlow()
    private val _extractions = MutableStateFlow<Map<Long, AiExtraction>>(emptyMap())
    val extractions: StateFlow<Map<Long, AiExtraction>> = _extractions.asStateFlow()

    /**
     * Runs [requestAiList] on each conversation's newest message. A forced run
     * (ForceAISummaryAndOrganize) makes the summary and extraction again; otherwise made ones are kept.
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
                if (AiFeature.AiExtraction in features && (force || id !in _extractions.value)) {
                    controller.extract(id)?.let { e -> _extractions.update { it + (id to e) } }
                }
                if (AiFeature.AiExtractContact in features) {
                    val card = controller.generateSignature(id)
                    card?.email?.let { controller.saveSignature(it, card) }
                    ServiceLocator.appChangeNotifier.notifyMailToastMessage(ToastBarState(ToastBarType.Message,
                        card?.text?.lines()?.joinToString(", ") ?: getString(Res.string.ai_no_contact)))
                }
            } finally {
                _progress.update { m -> (m[id].orEmpty() - features).let { if (it.isEmpty()) m - id else m + (id to it) } }
            }
        }
    }
}

fun Set<AiFeature>.isLoading(feature: AiFeature): Boolean = feature in this
