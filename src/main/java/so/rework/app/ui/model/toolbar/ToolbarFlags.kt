package so.rework.app.ui.model.toolbar

/**
 * What a toolbar entry does to the toolbar's state: NewAction entries are always enabled,
 * UpdateAction entries need a selection, None entries carry no state.
 */
enum class EmailToolbarFlags { NewAction, UpdateAction, None }

enum class ContactToolbarFlags { NewAction, UpdateAction, None }

enum class CalendarToolbarFlags {
    TodayAction,
    NewAction,
    UpdateAction,
    PreviousAction,
    NextAction,
    YearPickerAction,
    RemindersAction,
    SyncAction,
    ViewTypeAction,
    None,
}

data class ContactToolbarAction(val toolbarId: ContactToolbarId, val enabled: Boolean)
