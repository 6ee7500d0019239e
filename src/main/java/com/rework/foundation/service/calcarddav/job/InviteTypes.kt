package com.rework.foundation.service.calcarddav.job

/** What an invitee of a shared calendar may do with it. */
enum class InviteAccessLevel {
    VIEW_AND_RESPOND,
    VIEW,
}

/** An invitee's answer to a calendar sharing invitation. */
enum class InviteStatus {
    ACCEPTED,
    DECLINED,
    NOT_RESPONDING,
}
