/*
 * Lists the twelve months for the custom recurrence editor, pairing each with its calendar number
 * from 1 to 12 and a localized name. fromNumber turns a stored month number back into a constant.
 * toStringValue supplies the label shown for it, so it must be called during composition.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.april
import app.rendavan.desktop.desktop.generated.resources.august
import app.rendavan.desktop.desktop.generated.resources.december
import app.rendavan.desktop.desktop.generated.resources.february
import app.rendavan.desktop.desktop.generated.resources.january
import app.rendavan.desktop.desktop.generated.resources.july
import app.rendavan.desktop.desktop.generated.resources.june
import app.rendavan.desktop.desktop.generated.resources.march
import app.rendavan.desktop.desktop.generated.resources.may
import app.rendavan.desktop.desktop.generated.resources.november
import app.rendavan.desktop.desktop.generated.resources.october
import app.rendavan.desktop.desktop.generated.resources.september
import org.jetbrains.compose.resources.stringResource

enum class CustomRecurrenceMonth(
    val raw: Int,
) {

    January(1),
    February(2),
    March(3),
    April(4),
    May(5),
    June(6),
    July(7),
    August(8),
    September(9),
    October(10),
    November(11),
    December(12),

    ;

    /**
     * stringResource is composable, so this can only run inside a composable function.
     */
    @Composable
    fun toStringValue() : String {
        return when(this) {
            January -> stringResource(Res.string.january)
            February -> stringResource(Res.string.february)
            March -> stringResource(Res.string.march)
            April -> stringResource(Res.string.april)
            May -> stringResource(Res.string.may)
            June -> stringResource(Res.string.june)
            July -> stringResource(Res.string.july)
            August -> stringResource(Res.string.august)
            September -> stringResource(Res.string.september)
            October -> stringResource(Res.string.october)
            November -> stringResource(Res.string.november)
            December -> stringResource(Res.string.december)
        }
    }


    companion object {

        /**
         * Scans the twelve entries for a matching raw value: 3 gives March, while 0, 13 or any
         * negative number give null, so callers must handle a missing month.
         */
        fun fromNumber(number: Int) : CustomRecurrenceMonth? {
            return CustomRecurrenceMonth.entries.firstOrNull { it.raw == number }
        }

    }

}
