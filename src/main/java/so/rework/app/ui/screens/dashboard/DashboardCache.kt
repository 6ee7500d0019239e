/*
 * Keeps per-item snapshots of AI extraction results for a single extraction type, keyed by
 * AiDashboardId. cacheItem stores the matching task or event, clearCacheItem drops it, and
 * restoreCacheItem reads back a cached task's status. Only the Task type ever yields a value on
 * restore.
 */
package so.rework.app.ui.screens.dashboard

import com.ninefolders.hd3.domain.dashboard.AiDashboardId
import com.ninefolders.hd3.domain.debug.NPDebug
import com.rework.foundation.model.ai.AiExtraction
import com.rework.foundation.model.ai.AiExtractionItem
import com.rework.foundation.model.ai.AiExtractionType
import com.rework.foundation.model.ai.AiTaskExtraction

class DashboardCache(private val extractionType: AiExtractionType) {

    private val cacheItems = mutableMapOf<AiDashboardId, AiExtractionItem>()

    fun cacheItem(dashboardId: AiDashboardId, aiExtraction: AiExtraction?) {
        if (aiExtraction == null) return
        // Ids of another type are ignored, so this cache holds only items of its own type.
        if (dashboardId.type != extractionType) return

        val item = when (extractionType) {
            AiExtractionType.Task -> {
                aiExtraction.tasks.firstOrNull { it.taskId == dashboardId.itemId }
            }
            AiExtractionType.Event -> {
                aiExtraction.events.firstOrNull() { it.eventId == dashboardId.itemId }
            }
            AiExtractionType.Info -> {
                // Info is not cacheable here; reaching this branch throws.
                throw NPDebug.shouldNotBeHere()
            }
        } ?: return

        cacheItems[dashboardId] = item
    }

    fun clearCacheItem(dashboardId: AiDashboardId) {
        cacheItems.remove(dashboardId)
    }

    fun restoreCacheItem(dashboardId: AiDashboardId): String? {
        if (extractionType != AiExtractionType.Task) return null

        val item = cacheItems[dashboardId] as AiTaskExtraction?

        return item?.taskStatus
    }
}
