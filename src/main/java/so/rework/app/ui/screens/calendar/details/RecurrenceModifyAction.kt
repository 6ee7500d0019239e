package so.rework.app.ui.screens.calendar.details

import androidx.compose.runtime.Composable
import com.ninefolders.hd3.domain.repository.EventChangeScope

/** Which instances of a recurring event an edit or a deletion is for. */
enum class RecurrenceModifyAction(val scope: EventChangeScope) {
    ThisEvent(EventChangeScope.Occurrence),
    ThisAndFollowing(EventChangeScope.Following),
    AllEvents(EventChangeScope.Series);

    @Composable
    fun toStringValue(): String = when (this) {
        ThisEvent -> "This event"
        ThisAndFollowing -> "This and following events"
        AllEvents -> "All events"
    }
}
