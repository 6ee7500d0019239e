/*
 * Shows the event editor in a fixed-size surface inside the caller's column when an edit component
 * exists, and sends the editor's dismiss callback to the calendar view component.
 */
package so.rework.app.ui.screens.calendar.views.days

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import so.rework.app.ui.screens.calendar.editor.EventEditComponent
import so.rework.app.ui.screens.calendar.editor.EventEditView
import so.rework.app.ui.screens.calendar.views.CalendarViewComponent

internal class EventEditorPopup(
    private val editComponent: EventEditComponent?,
    private val component: CalendarViewComponent
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        if (editComponent != null) {
            // The box is always 640 by 634 dp, whatever the column's width.
            Surface(modifier = Modifier.size(640.dp, 634.dp)) {
                EventEditView(editComponent) {
                    // Dismissal goes through the calendar component, not through local state.
                    component.dismissEventEditor()
                }
            }
        }
    }
}
