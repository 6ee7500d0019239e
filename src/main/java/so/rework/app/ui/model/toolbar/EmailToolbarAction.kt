package so.rework.app.ui.model.toolbar

import com.ninefolders.hd3.domain.model.AiFeature

/**
 * A toolbar or menu action on mail; [argument] carries what the action needs (an AiFeature, a
 * target file, a message id, the chosen categories).
 */
data class EmailToolbarAction(val toolbarId: EmailToolbarId, val argument: Any? = null) {
    constructor(toolbarId: EmailToolbarId, aiFeature: AiFeature) : this(toolbarId, argument = aiFeature)
}
