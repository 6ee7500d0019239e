package so.rework.app.ui.model

/**
 * Names one calendar event of one account, e.g. for a deep link into the calendar pane.
 */
data class EventId(val accountId: Long, val eventId: Long)
