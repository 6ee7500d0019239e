/*
 * Declares the calendar toolbar's fixed set of entries. Each entry pairs an optional drawable and
 * an optional string label with an IconColor and an optional CalendarToolbarFlags value.
 * toolbarName turns the label into text during composition.
 */
package so.rework.app.ui.model.toolbar

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.new_contact
import app.rendavan.desktop.desktop.generated.resources.today
import app.rendavan.desktop.desktop.generated.resources.toolbar_alarm
import app.rendavan.desktop.desktop.generated.resources.toolbar_chevron_left
import app.rendavan.desktop.desktop.generated.resources.toolbar_chevron_right
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import app.rendavan.desktop.desktop.generated.resources.toolbar_refresh
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

enum class CalendarToolbarId (
    val icon: DrawableResource?,
    val iconName: StringResource?,
    val color: IconColor,
    val flags: CalendarToolbarFlags?
) {
    /**
     * Today and New show only a text label, with no drawable, and New is the only entry coloured
     * Primary.
     */
    Today(null, Res.string.today, IconColor.Secondary, CalendarToolbarFlags.TodayAction),
    New(null, Res.string.new_contact, IconColor.Primary, CalendarToolbarFlags.NewAction),
    Delete(Res.drawable.toolbar_delete, Res.string.delete, IconColor.Normal, CalendarToolbarFlags.UpdateAction),
    /**
     * Divider has neither a drawable nor a label and uses the Divider colour, so its toolbarName
     * is empty.
     */
    Divider(null, null, IconColor.Divider, CalendarToolbarFlags.None),

    /**
     * No entry from here on has a label, so toolbarName yields an empty string for each of them.
     * The chevron, alarm and refresh entries rely on their drawable alone.
     */
    PreviousAction(Res.drawable.toolbar_chevron_left, null, IconColor.Normal, CalendarToolbarFlags.PreviousAction),
    NextAction(Res.drawable.toolbar_chevron_right, null, IconColor.Normal, CalendarToolbarFlags.NextAction),
    YearPickerAction(null, null, IconColor.Normal, CalendarToolbarFlags.YearPickerAction),
    /**
     * Spacer is the only entry whose flags is null, so any code that reads flags has to handle
     * null.
     */
    Spacer(null, null, IconColor.Normal, null),
    RemindersAction(Res.drawable.toolbar_alarm, null, IconColor.Normal, CalendarToolbarFlags.RemindersAction),
    SyncAction(Res.drawable.toolbar_refresh, null, IconColor.Normal, CalendarToolbarFlags.SyncAction),
    ViewType(null, null, IconColor.Normal, CalendarToolbarFlags.ViewTypeAction);

    val toolbarName: String @Composable get() { if (iconName == null) return ""; return stringResource(iconName) }
}
