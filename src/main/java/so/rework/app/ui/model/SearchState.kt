package so.rework.app.ui.model

/** What a pane's search bar holds; [activate] is true while its results are shown. */
sealed interface SearchState {
    val activate: Boolean

    /** The calendar's search: the words of [query] are looked for in the events' texts. */
    data class CalendarSearchState(val query: String = "", override val activate: Boolean = false) : SearchState

    /** The contacts' search: [query] filters the shown list (names, addresses, companies). */
    data class ContactSearchState(val query: String = "", override val activate: Boolean = false) : SearchState

    /** The mail's search: [query] is looked for in the messages of [searchOption]'s folder (all folders when null). */
    data class MailSearchState(
        val query: String = "",
        val searchOption: MailSearchOption? = null,
        override val activate: Boolean = false,
    ) : SearchState

    /** The chat's search: [query] filters the open room's messages and highlights its words. */
    data class ChatSearchState(val query: String = "", override val activate: Boolean = false) : SearchState
}
