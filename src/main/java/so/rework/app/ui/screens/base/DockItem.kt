package so.rework.app.ui.screens.base

import com.ninefolders.hd3.domain.model.AppPane
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * An entry of the main window's navigation rail: the pane it opens, its icon and label, and the
 * unread count shown on it.
 */
data class DockItem(
    val appPane: AppPane,
    val icon: DrawableResource,
    val label: StringResource,
    val badgeCount: Int = 0,
)
