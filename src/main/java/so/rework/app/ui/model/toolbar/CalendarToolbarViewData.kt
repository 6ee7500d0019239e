/*
 * Builds the calendar toolbar's entries as a fixed list in which only Delete's enabled flag
 * varies, taken from the caller.
 */
package so.rework.app.ui.model.toolbar

/**
 * One toolbar entry, with whether it can be used.
 */
data class CalendarToolbarAction(val toolbarId: CalendarToolbarId, val enabled: Boolean)

/**
 * The calendar toolbar's entries, left to right. Delete is enabled only while an event the user
 * may change is selected.
 */
data class CalendarToolbarViewData(
    val menus: List<CalendarToolbarAction>,
) {
    companion object {
        /**
         * Divider is always disabled and Spacer always enabled. For example, create(false) gives
         * eleven entries in which only Delete and Divider are disabled.
         */
        fun create(canDelete: Boolean) = CalendarToolbarViewData(
            listOf(
                CalendarToolbarAction(CalendarToolbarId.New, true),
                CalendarToolbarAction(CalendarToolbarId.Today, true),
                CalendarToolbarAction(CalendarToolbarId.Delete, canDelete),
                CalendarToolbarAction(CalendarToolbarId.Divider, false),
                CalendarToolbarAction(CalendarToolbarId.PreviousAction, true),
                CalendarToolbarAction(CalendarToolbarId.YearPickerAction, true),
                CalendarToolbarAction(CalendarToolbarId.NextAction, true),
                CalendarToolbarAction(CalendarToolbarId.Spacer, true),
                CalendarToolbarAction(CalendarToolbarId.RemindersAction, true),
                CalendarToolbarAction(CalendarToolbarId.SyncAction, true),
                CalendarToolbarAction(CalendarToolbarId.ViewType, true),
            )
        )
    }
}
