/*
 * Composable pieces for the calendar toolbar's drop-downs: the view-type label and list, the date
 * picker behind the title, and menu icons. The picker shows a year grid of months in the month
 * view and a day calendar in the others. Each menu item reports its choice first and then calls
 * onDismiss, so the caller's state changes before the menu closes.
 */
package so.rework.app.ui.screens.calendar.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import org.jetbrains.compose.resources.painterResource
import so.rework.app.ui.components.date.OxCalendarState
import so.rework.app.ui.components.date.OxCalendarView
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.model.toolbar.CalendarToolbarAction
import so.rework.app.ui.theme.RendaVanTheme
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** The name shown for a view type. */
fun CalendarScreenType.label(): String = when (this) {
    CalendarScreenType.MONTH -> "Month"
    CalendarScreenType.WEEK -> "Week"
    CalendarScreenType.DAY -> "Day"
    CalendarScreenType.SEARCH -> "Search"
}

/** The view-type button's label; while a search is shown it names the search. */
@Composable
fun RowScope.ViewTypeButtonLabel(type: CalendarScreenType, activateSearch: Boolean, expanded: Boolean) {
    // While a search is active the label reads Search, whatever type is passed. The text takes the
    // row's spare width so the arrow stays at the end.
    Text(
        text = if (activateSearch) CalendarScreenType.SEARCH.label() else type.label(),
        modifier = Modifier.weight(1f),
        style = RendaVanTheme.typography.labelLarge,
        maxLines = 1,
    )
    // The arrow follows expanded.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
}

/** The view types to choose from; a choice is reported and closes the menu. */
@Composable
fun ColumnScope.ViewTypeMenuContent(onChangeViewType: (CalendarScreenType) -> Unit, onDismiss: () -> Unit) {
    // SEARCH is left out of the choices.
    listOf(CalendarScreenType.MONTH, CalendarScreenType.WEEK, CalendarScreenType.DAY).forEach { type ->
        OxDropdownMenuItem(
            text = type.label(),
            onClick = {
                onChangeViewType(type)
                onDismiss()
            },
        )
    }
}

/**
 * The date picker of the toolbar's title: the months of a year for the month view, a month of days
 * otherwise. A choice is reported and closes the menu.
 */
@Composable
fun ColumnScope.CalendarPickerMenuContent(
    focusDate: LocalDate,
    onChangeDate: (LocalDate) -> Unit,
    onChangeMonth: (YearMonth) -> Unit,
    type: CalendarScreenType,
    onDismiss: () -> Unit,
) {
    if (type == CalendarScreenType.MONTH) {
        // The shown year starts at focusDate's year and resets when focusDate changes. The arrows
        // only change what is shown; nothing is reported until a month is picked.
        var year by remember(focusDate) { mutableStateOf(focusDate.year) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(year.toString(), Modifier.weight(1f).padding(start = 8.dp), style = RendaVanTheme.typography.titleSmall)
            IconButton(onClick = { year-- }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
            IconButton(onClick = { year++ }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
        }
        // Twelve months in rows of four give a three-by-four grid.
        Month.entries.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Picking reports the month in the shown year. With the focus in March, going back
                // one year and picking May reports May of the previous year.
                row.forEach { month ->
                    TextButton(
                        onClick = {
                            onChangeMonth(YearMonth.of(year, month))
                            onDismiss()
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        // Short month names in the JVM's default locale.
                        Text(month.getDisplayName(TextStyle.SHORT, Locale.getDefault()))
                    }
                }
            }
        }
    } else {
        // Keyed on focusDate, so the calendar opens on the focused month with that day selected,
        // and resets when the focus moves.
        val state = remember(focusDate) { OxCalendarState(YearMonth.from(focusDate), focusDate) }
        OxCalendarView(state = state) { date ->
            onChangeDate(date)
            onDismiss()
        }
    }
}

@Composable
fun AlertBadgeText(text: String) = Text(text, style = RendaVanTheme.typography.labelSmall)

@Composable
fun MenuIcon(menu: CalendarToolbarAction) {
    // Toolbar ids without an icon draw nothing.
    val icon = menu.toolbarId.icon ?: return
    val color = menu.toolbarId.color.toColor()
    // Disabled menus keep their color at 20% opacity. The id's name serves as the content
    // description.
    Icon(
        painter = painterResource(icon),
        contentDescription = menu.toolbarId.toolbarName,
        modifier = Modifier.size(24.dp),
        tint = if (menu.enabled) color else color.copy(alpha = 0.2f),
    )
}
