/*
 * Defines the configurations for the pane navigation stack, each mapping to its domain AppPane.
 * Calendar and office-oracle panes carry arguments, an optional first event and a query string.
 * The other panes are data objects with a single instance each.
 */
package so.rework.app.ui.screens

import com.ninefolders.hd3.domain.model.AppPane
import so.rework.app.ui.model.EventId

sealed interface AppPaneView {
    val appPane: AppPane

    data object MailPane : AppPaneView { override val appPane get() = AppPane.MailPane }

    data object ContactPane : AppPaneView { override val appPane get() = AppPane.ContactsPane }
    data class CalendarPane(
        val firstEventId: EventId?
    ) : AppPaneView { override val appPane get() = AppPane.CalendarPane }

    data object DashboardPane : AppPaneView { override val appPane get() = AppPane.DashboardPane }
    data object ChatPane : AppPaneView { override val appPane get() = AppPane.ChatPane }

    data class OfficeOraclePane(
        val queryStr: String = "",
    ) : AppPaneView { override val appPane get() = AppPane.OfficeOraclePane }
}
