/*
 * Saves and restores window placement, position and size per monitor layout, keyed in one JsonFile
 * by an id built from the current screens. The id is recomputed on each read, so a change in
 * connected monitors selects a different saved state, or none.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.domain.model.WindowStateInfo
import com.ninefolders.hd3.domain.repository.MonitorsInfo
import com.ninefolders.hd3.domain.repository.WindowStateRepository
import org.json.JSONObject
import java.awt.GraphicsEnvironment

class WindowStateRepositoryImpl(private val file: JsonFile) : WindowStateRepository {
    override val currentMonitorsInfo: MonitorsInfo
        get() {
            // Without a display every run shares the id "headless".
            if (GraphicsEnvironment.isHeadless()) return MonitorsInfo("headless")
            val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map {
                val b = it.defaultConfiguration.bounds
                "${b.x},${b.y},${b.width}x${b.height}"
            }
            // Sorted so the id doesn't depend on device order; e.g. screens at 0,0 1920x1080 and
            // 1920,0 1280x1024 give "0,0,1920x1080;1920,0,1280x1024".
            return MonitorsInfo(screens.sorted().joinToString(";"))
        }

    override suspend fun getCurrentWindowState(): WindowStateInfo? {
        val id = currentMonitorsInfo.id
        // Null when this layout has no entry; a missing placement reads as 0, and missing
        // coordinates or sizes read as null.
        return file.read { it.optJSONObject(id) }?.let { o ->
            WindowStateInfo(
                monitorId = id,
                windowPlacement = o.optInt("placement"),
                windowPositionX = o.optFloatOrNull("x"),
                windowPositionY = o.optFloatOrNull("y"),
                width = o.optFloatOrNull("width"),
                height = o.optFloatOrNull("height"),
            )
        }
    }

    override suspend fun updateWindowState(monitors: MonitorsInfo, state: WindowStateInfo) = file.write {
        it.put(monitors.id, JSONObject().put("placement", state.windowPlacement).put("x", state.windowPositionX)
            .put("y", state.windowPositionY).put("width", state.width).put("height", state.height))
    }

    private fun JSONObject.optFloatOrNull(key: String): Float? = if (has(key)) optDouble(key).toFloat() else null
}
