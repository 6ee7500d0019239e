package com.ninefolders.hd3.domain.repository

import com.ninefolders.hd3.domain.model.WindowStateInfo

/** The screens attached now; [id] names this arrangement of monitors. */
data class MonitorsInfo(val id: String)

/** Window geometry saved per arrangement of monitors. */
interface WindowStateRepository {
    val currentMonitorsInfo: MonitorsInfo
    suspend fun getCurrentWindowState(): WindowStateInfo?
    suspend fun updateWindowState(monitors: MonitorsInfo, state: WindowStateInfo)
}
