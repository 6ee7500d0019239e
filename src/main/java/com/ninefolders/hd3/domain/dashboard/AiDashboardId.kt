package com.ninefolders.hd3.domain.dashboard

import com.rework.foundation.model.ai.AiExtractionType

/**
 * Names one dashboard item: an extracted [type] item [itemId] of the message [emailId]. Its text
 * form (what the dashboard page passes back) is "<type>:<emailId>:<itemId>".
 */
data class AiDashboardId(val type: AiExtractionType, val emailId: Long, val itemId: String) {
    override fun toString(): String = "${type.name}:$emailId:$itemId"

    companion object {
        fun create(itemId: String): AiDashboardId {
            val parts = itemId.split(':', limit = 3)
            require(parts.size == 3) { "Not a dashboard item id: $itemId" }
            return AiDashboardId(AiExtractionType.valueOf(parts[0]), parts[1].toLong(), parts[2])
        }
    }
}
