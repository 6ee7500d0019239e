/*
 * Exposes the calendar toolbar's state as flows and gates its clicks. The default implementation
 * only passes flows through. onMenuAction forwards an id to the action handler only while the
 * current view data lists a menu with that id as enabled.
 */
package so.rework.app.ui.screens.calendar.toolbar

import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import kotlinx.coroutines.flow.StateFlow
import so.rework.app.ui.model.toolbar.CalendarToolbarId
import so.rework.app.ui.model.toolbar.CalendarToolbarViewData
import java.time.DayOfWeek

interface CalendarToolbarComponent {
    val viewData: StateFlow<CalendarToolbarViewData>
    val calendarViewType: StateFlow<CalendarScreenType>
    val isSyncing: StateFlow<Boolean>
    /** How many reminders are due and not dismissed. */
    val alertBadgeCount: StateFlow<Int>
    val startDayOfWeek: StateFlow<DayOfWeek>

    fun onMenuAction(id: CalendarToolbarId)
}

/** The toolbar's state comes from the pane; [onAction] carries out what a click asks for. */
class DefaultCalendarToolbarComponent(
    override val viewData: StateFlow<CalendarToolbarViewData>,
    override val calendarViewType: StateFlow<CalendarScreenType>,
    override val isSyncing: StateFlow<Boolean>,
    override val alertBadgeCount: StateFlow<Int>,
    override val startDayOfWeek: StateFlow<DayOfWeek>,
    private val onAction: (CalendarToolbarId) -> Unit,
) : CalendarToolbarComponent {
    override fun onMenuAction(id: CalendarToolbarId) {
        // A click on a menu that is disabled, or absent from the current view data, is dropped
        // silently.
        if (viewData.value.menus.any { it.toolbarId == id && it.enabled }) onAction(id)
    }
}
