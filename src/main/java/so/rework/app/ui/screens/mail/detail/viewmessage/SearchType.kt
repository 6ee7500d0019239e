package so.rework.app.ui.screens.mail.detail.viewmessage

/**
 * How the thread detail's find bar is open: not at all, opened in the detail only (Ctrl/Cmd+F), or
 * carrying the mail search's keyword into the detail.
 */
enum class SearchType { None, OnlyDetail, Global }
