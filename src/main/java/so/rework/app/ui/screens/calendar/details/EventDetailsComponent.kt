package so.rework.app.ui.screens.calendar.details

import so.rework.app.ui.model.calendar.Event

/**
 * The details of a clicked event. Edit and delete ask which instances they are for when the event
 * recurs ([actions]); a single event has only AllEvents.
 */
class EventDetailsComponent(
    val event: Event,
    private val onEdit: (RecurrenceModifyAction) -> Unit,
    private val onDelete: (RecurrenceModifyAction) -> Unit,
) {
    val actions: List<RecurrenceModifyAction> =
        if (event.isRecurring) RecurrenceModifyAction.entries else listOf(RecurrenceModifyAction.AllEvents)

    fun edit(action: RecurrenceModifyAction) = onEdit(action)

    fun delete(action: RecurrenceModifyAction) = onDelete(action)
}
