/*
 * Names the position of a weekday within a month for the recurrence editor, such as first or last.
 * Each position has a numeric code and a localized label that is read during composition.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.fourth
import app.rendavan.desktop.desktop.generated.resources.first
import app.rendavan.desktop.desktop.generated.resources.last
import app.rendavan.desktop.desktop.generated.resources.second
import app.rendavan.desktop.desktop.generated.resources.third
import org.jetbrains.compose.resources.stringResource

enum class CustomRecurrencePosition(
    val raw: Int
) {

    First(1),
    Second(2),
    Third(3),
    Fourth(4),
    /**
     * Last is coded as -1 rather than 5, so there is no fifth position.
     */
    Last(-1)

    ;

    @Composable
    fun toStringValue() : String {
        return when(this) {
            First -> stringResource(Res.string.first)
            Second -> stringResource(Res.string.second)
            Third -> stringResource(Res.string.third)
            Fourth -> stringResource(Res.string.fourth)
            Last -> stringResource(Res.string.last)
        }
    }

    companion object {
        fun instance(
            raw: Int,
        ) : CustomRecurrencePosition? {
            // Matches on raw by a linear scan: -1 gives Last, 4 gives Fourth, and 0 or 5 give
            // null.
            return CustomRecurrencePosition.entries.firstOrNull { it.raw == raw }
        }
    }
}
