package so.rework.app.ui.screens.calendar.drawer.calendarEditor

import com.ninefolders.hd3.domain.entity.CalendarShareEntity
import com.ninefolders.hd3.domain.model.virtual.Person
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import com.rework.foundation.service.calcarddav.job.InviteStatus

/** A user a calendar is shared with (or its owner) as the editor lists them; [isLoading] while a change of theirs is sent. */
data class ShareUserInfo(
    val name: String,
    val emailAddress: String,
    val isOwner: Boolean,
    val status: InviteStatus,
    val accessLevel: InviteAccessLevel,
    val isLoading: Boolean = false,
) {
    fun toPerson(): Person = Person(name, emailAddress)

    companion object {
        fun of(share: CalendarShareEntity, isOwner: Boolean) =
            ShareUserInfo(share.name, share.emailAddress, isOwner, share.status, share.accessLevel)
    }
}
