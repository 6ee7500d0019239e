package so.rework.app.ui.screens.base.view.dialog

import androidx.compose.runtime.Composable
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId
import com.rework.foundation.model.ai.AiReply
import so.rework.app.data.controller.EmailActionController
import so.rework.app.ui.model.DialogAdditionalView

/**
 * The part of the AI reply dialog that writes the draft once the user agrees: the AI service
 * drafts a reply to the message [ConversationItemId.rawId].
 */
class AiReplyDialogView : DialogAdditionalView {
    @Composable
    override fun view(onConfirm: () -> Unit) {
    }

    suspend fun getAiReply(controller: EmailActionController, itemId: ConversationItemId): AiReply? =
        controller.aiIntelligenceController.draftReply(itemId.rawId)
}
