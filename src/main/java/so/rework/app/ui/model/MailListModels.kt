package so.rework.app.ui.model

import androidx.compose.ui.state.ToggleableState
import com.ninefolders.hd3.domain.model.virtual.ConversationItemId

/** A row's check mark: a thread whose messages are only partly checked shows ChildIndeterminate. */
enum class CheckState {
    Off, On, ChildIndeterminate;

    fun isChecked(): Boolean = this == On
}

/** The modifier key held on a click: Shift extends the selection, Ctrl (or Meta) toggles one row. */
enum class SpecialKey { Shift, Ctrl }

/** How a modifier click changes the selection: Multiple selects a range, Single toggles one row. */
enum class SelectionType { Multiple, Single }

/** The list's check mode: Off with nothing checked, Indeterminate with some rows, On with every row. */
enum class ToggleState {
    Off, Indeterminate, On;

    /** Checkboxes show (where [enabled]) once any row is checked. */
    fun isShowCheckbox(enabled: Boolean): Boolean = enabled && this != Off
}

fun ToggleState.toView(): ToggleableState = when (this) {
    ToggleState.Off -> ToggleableState.Off
    ToggleState.Indeterminate -> ToggleableState.Indeterminate
    ToggleState.On -> ToggleableState.On
}

/** Where the list should scroll: to its top, or to the row of [id] (inside the thread [parentId]). */
sealed interface ListPosition {
    data object MoveToTop : ListPosition
    data class MoveToPosition(val id: ConversationItemId, val parentId: ConversationItemId?) : ListPosition
}

/**
 * What reaching the list's bottom did: AutoSync loaded more rows by itself; ManualSync and
 * ManualAutoSync wait for the user to sync older mail; RangeFiltered and Unsupported load nothing
 * more (a filtered range, a virtual or search folder).
 */
enum class LoadMoreStatus { AutoSync, ManualSync, ManualAutoSync, RangeFiltered, Unsupported }

/** Init until the first load ends; Syncing while the folder syncs with the server. */
enum class UiState { Init, Idle, Syncing }

/** The AI entries a row's context menu offers. */
enum class AiMenu { None, SummaryAndOrganize, SummaryAndOrganizeAndContact }

/** Whether a drawer row stands in the favourites section. */
enum class FavoriteType { None, Favorite }

/** The entries of an account header's more-menu in the mail drawer. */
enum class MenuActionId { SyncNow, CreateFolder }

/** What the detail slot shows: one conversation, or nothing (the list alone). */
sealed interface MessagePane {
    data class Details(val conversation: ConversationViewData) : MessagePane
    data object List : MessagePane

    val currentMessageId: Long?
        get() = (this as? Details)?.conversation?.id?.rawId
}
