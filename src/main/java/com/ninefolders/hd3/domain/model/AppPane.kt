package com.ninefolders.hd3.domain.model

enum class AppPane { MailPane, ContactsPane, CalendarPane, DashboardPane, ChatPane, OfficeOraclePane }

/** The kind of window a root component is built for. */
enum class AppWindowClass { Main, Compose, MailViewer }

/** The screen a message (e.g. a toast) is meant for. */
data class ScreenType(val pane: AppPane)

/** A window's saved geometry; [windowPlacement] is the ordinal of Compose's WindowPlacement. */
data class WindowStateInfo(
    val monitorId: String,
    val windowPlacement: Int,
    val windowPositionX: Float?,
    val windowPositionY: Float?,
    val width: Float?,
    val height: Float?
)
