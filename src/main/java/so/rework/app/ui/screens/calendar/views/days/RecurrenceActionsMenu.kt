/*
 * Lists each recurrence modify action held in shared state as a dropdown item. Clicking one passes
 * the event and that action to the calendar component's editor, then clears the shared
 * double-click flag, which closes the menu.
 */
package so.rework.app.ui.screens.calendar.views.days

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.model.calendar.Event
import so.rework.app.ui.screens.calendar.details.RecurrenceModifyAction
import so.rework.app.ui.screens.calendar.views.CalendarViewComponent

internal class RecurrenceActionsMenu(
    private val recurrenceModifyActions: MutableState<List<RecurrenceModifyAction>>,
    private val component: CalendarViewComponent,
    private val event: Event,
    private val doubleClickEvent: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Items are drawn in list order, so each index given to the click handler matches the
        // item's position.
        recurrenceModifyActions.value.forEachIndexed { index, item ->
            OxDropdownMenuItem(
                text = item.toStringValue(),
                onClick = { onRecurrenceActionClicked(index) }
            )
        }
    }

    // Opens the editor for the chosen action and closes the menu
    private fun onRecurrenceActionClicked(index: Int) {
        // The action is looked up by index in the list's current value at click time, not captured
        // from the loop.
        val action = recurrenceModifyActions.value[index]
        component.showEventEditor(event, action)
        doubleClickEvent.value = false
    }
}
