package so.rework.app.ui.model.globalfocus

import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

/** The mail areas that report keyboard focus. */
enum class FocusedId { ThreadDetail, MailList, SearchBar, SearchDetailBar }

/** Which mail area holds keyboard focus now; areas report gaining and losing it. */
class FocusObserver {
    private val focused = mutableStateOf<FocusedId?>(null)
    val focusChanged: State<FocusedId?> = focused
    val currentlyFocusedId: FocusedId? get() = focused.value

    fun onFocusGained(id: FocusedId) {
        focused.value = id
    }

    /** Only the area that holds focus can give it up, so a late report of another area is ignored. */
    fun onFocusLost(id: FocusedId) {
        if (focused.value == id) focused.value = null
    }
}

val LocalFocusObserver = compositionLocalOf<FocusObserver?> { null }
