/*
 * Focuses the search input only when the search type is OnlyDetail; any other type leaves focus
 * unchanged.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.ui.focus.FocusRequester
import so.rework.app.ui.screens.mail.detail.viewmessage.SearchType

internal suspend fun focusInputForSearchType(
    searchType: SearchType,
    inputWordFocus: FocusRequester,
) {
    if (searchType == SearchType.OnlyDetail) {
        inputWordFocus.requestFocus()
    }
}
