package com.ninefolders.hd3.domain.model.calendar

/** How the calendar pane lays out its period: a month grid, a week or a day of hours, or search results. */
enum class CalendarScreenType { MONTH, WEEK, DAY, SEARCH }
