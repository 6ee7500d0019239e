/*
 * Maps recurrence day selections between the calendar library's EventRecurrence.WeekDay sets and a
 * single choice the custom recurrence editor can show. Each constant carries the set of WeekDay
 * values it stands for, so the editor can write raw back into a rule. The companion function of
 * reads a rule's set back into one constant. toStringValue turns a constant into its localized
 * label and must run inside a composition.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.day
import app.rendavan.desktop.desktop.generated.resources.friday
import app.rendavan.desktop.desktop.generated.resources.monday
import app.rendavan.desktop.desktop.generated.resources.saturday
import app.rendavan.desktop.desktop.generated.resources.sunday
import app.rendavan.desktop.desktop.generated.resources.thursday
import app.rendavan.desktop.desktop.generated.resources.tuesday
import app.rendavan.desktop.desktop.generated.resources.wednesday
import app.rendavan.desktop.desktop.generated.resources.weekday
import app.rendavan.desktop.desktop.generated.resources.weekend
import com.android.eascalendarcommon.EventRecurrence
import org.jetbrains.compose.resources.stringResource
import java.util.EnumSet

enum class CustomRecurrenceDayOfWeek(
    val raw: EnumSet<EventRecurrence.WeekDay>,
){

    Sunday(EnumSet.of(EventRecurrence.WeekDay.SU)),
    Monday(EnumSet.of(EventRecurrence.WeekDay.MO)),
    Tuesday(EnumSet.of(EventRecurrence.WeekDay.TU)),
    Wednesday(EnumSet.of(EventRecurrence.WeekDay.WE)),
    Thursday(EnumSet.of(EventRecurrence.WeekDay.TH)),
    Friday(EnumSet.of(EventRecurrence.WeekDay.FR)),
    Saturday(EnumSet.of(EventRecurrence.WeekDay.SA)),

    /**
     * Stands for all seven days, and of also returns this constant for an empty set.
     */
    Day(
        EnumSet.of(
            EventRecurrence.WeekDay.MO,
            EventRecurrence.WeekDay.TU,
            EventRecurrence.WeekDay.WE,
            EventRecurrence.WeekDay.TH,
            EventRecurrence.WeekDay.FR,
            EventRecurrence.WeekDay.SA,
            EventRecurrence.WeekDay.SU,
        )
    ),


    /**
     * Covers Monday through Friday only.
     */
    Weekday(
        EnumSet.of(
            EventRecurrence.WeekDay.MO,
            EventRecurrence.WeekDay.TU,
            EventRecurrence.WeekDay.WE,
            EventRecurrence.WeekDay.TH,
            EventRecurrence.WeekDay.FR,
        )
    ),

    Weekend(
        EnumSet.of(
            EventRecurrence.WeekDay.SA,
            EventRecurrence.WeekDay.SU,
        )
    );

    /**
     * stringResource is composable, so labels can only be read during composition and not from
     * plain non-composable code.
     */
    @Composable
    fun toStringValue() : String {
        return when(this) {
            Sunday -> stringResource(Res.string.sunday)
            Monday -> stringResource(Res.string.monday)
            Tuesday -> stringResource(Res.string.tuesday)
            Wednesday -> stringResource(Res.string.wednesday)
            Thursday -> stringResource(Res.string.thursday)
            Friday -> stringResource(Res.string.friday)
            Saturday -> stringResource(Res.string.saturday)
            Day -> stringResource(Res.string.day)
            Weekday -> stringResource(Res.string.weekday)
            Weekend -> stringResource(Res.string.weekend)
        }
    }

    companion object {

        fun of(
            weekDays: EnumSet<EventRecurrence.WeekDay>,
        ) : CustomRecurrenceDayOfWeek {
            // The grouped checks run before any single-day match and in this order, so if a set
            // satisfies more than one check, the earlier constant wins.
            return if (EventRecurrence.isDays(weekDays)) {
                Day
            } else if (EventRecurrence.isWeekDay(weekDays)) {
                Weekday
            } else if (EventRecurrence.isWeekend(weekDays)) {
                Weekend
            } else {
                // EnumSet iterates in the WeekDay declaration order, so a set that matches no
                // grouping is reduced to its first declared day and the other days in it are
                // dropped.
                when(weekDays.firstOrNull()) {
                    // An empty set falls back to Day rather than failing.
                    null -> Day
                    EventRecurrence.WeekDay.SU -> Sunday
                    EventRecurrence.WeekDay.MO -> Monday
                    EventRecurrence.WeekDay.TU -> Tuesday
                    EventRecurrence.WeekDay.WE -> Wednesday
                    EventRecurrence.WeekDay.TH -> Thursday
                    EventRecurrence.WeekDay.FR -> Friday
                    EventRecurrence.WeekDay.SA -> Saturday
                }
            }
        }

    }
}
