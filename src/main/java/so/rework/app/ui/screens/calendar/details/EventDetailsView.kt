/*
 * Shows one event's details and lets the user edit, delete or close them. EventDetailsView reads
 * the event from its component. For editable events it gives each action to ActionButton, which
 * either calls the component at once or first opens a menu of recurrence choices; after the
 * component call the view dismisses itself. timeText builds the date and time line from the
 * event's start, end and all-day flag, using localized formats.
 */
package so.rework.app.ui.screens.calendar.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.delete
import com.ninefolders.hd3.domain.model.calendar.recurrence
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.screens.calendar.editor.section.customRecurrence.describe
import so.rework.app.ui.theme.RendaVanTheme
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Title, time, calendar, place, notes and recurrence of an event, with Edit, Delete and Close. */
@Composable
fun EventDetailsView(component: EventDetailsComponent, onDismiss: () -> Unit) {
    val event = component.event
    // Escape closes the details through onKeyEvent, but only if no focused child consumes the key
    // first.
    Column(
        modifier = Modifier.width(360.dp).padding(16.dp).onKeyEvent { if (it.key == Key.Escape) { onDismiss(); true } else false },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The colour dot reads event.color as a packed ARGB Int through Color(Int).
            Box(Modifier.size(14.dp).background(Color(event.color), CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(event.title, style = RendaVanTheme.typography.titleMedium)
        }
        Text(event.timeText(), style = RendaVanTheme.typography.bodyMedium)
        // The recurrence line appears only when recurrence() returns a rule; describe turns that
        // rule into text.
        event.entity.recurrence()?.let { Text(it.describe(), style = RendaVanTheme.typography.labelSmall) }
        Text(event.calendarName, style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.secondaryText)
        // Place and notes are skipped when blank, so text made only of whitespace leaves no empty
        // line.
        if (event.entity.location.isNotBlank()) Text(event.entity.location, style = RendaVanTheme.typography.bodyMedium)
        if (event.entity.description.isNotBlank()) Text(event.entity.description, style = RendaVanTheme.typography.labelSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Events that are not editable get only Close. Edit and Delete run the component
            // callback first and then dismiss the view.
            if (event.isEditable) {
                ActionButton(component.actions, "Edit", primary = true) { component.edit(it); onDismiss() }
                ActionButton(component.actions, stringResource(Res.string.delete), primary = false) { component.delete(it); onDismiss() }
            }
            OxSecondaryButton(onClick = onDismiss, text = stringResource(Res.string.close))
        }
    }
}

/** A button that acts at once, or first asks which instances when there is more than one choice. */
@Composable
private fun ActionButton(actions: List<RecurrenceModifyAction>, text: String, primary: Boolean, onAction: (RecurrenceModifyAction) -> Unit) {
    // Each button keeps its own menu state, so the Edit and Delete menus open independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // With one choice the action runs at once: a non-recurring event offers only AllEvents.
        // Otherwise the click only opens the menu.
        val onClick = { if (actions.size == 1) onAction(actions.single()) else expanded = true }
        if (primary) OxPrimaryButton(onClick = onClick, text = text) else OxSecondaryButton(onClick = onClick, text = text)
        // Picking an item closes the menu before running the action; dismissing the menu runs
        // nothing.
        OxDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            actions.forEach { action ->
                OxDropdownMenuItem(text = action.toStringValue(), onClick = { expanded = false; onAction(action) })
            }
        }
    }
}

/** "Monday, January 6, 2025, 9:00 AM – 10:00 AM", or the dates alone for an all-day event. */
fun so.rework.app.ui.model.calendar.Event.timeText(): String {
    // Both formatters use localized styles, so wording and order follow the locale. A timed event
    // within one day shares a single date, and one that crosses midnight shows both dates with
    // their times.
    val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    // All-day events treat end as exclusive. One starting on day D and ending at the start of D+1
    // has last = D and shows one date, while one ending at D+3 shows D – D+2. A last day at or
    // before the start falls back to the start date alone.
    return if (allDay) {
        val last = end.toLocalDate().minusDays(1)
        if (last <= start.toLocalDate()) start.format(date) else "${start.format(date)} – ${last.format(date)}"
    } else if (start.toLocalDate() == end.toLocalDate()) {
        "${start.format(date)}, ${start.format(time)} – ${end.format(time)}"
    } else {
        "${start.format(date)} ${start.format(time)} – ${end.format(date)} ${end.format(time)}"
    }
}
