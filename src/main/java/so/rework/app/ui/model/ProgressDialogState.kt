/*
 * Dialog state for progress UI: Loading carries a title, an optional subtitle and flags, and Done
 * ends it.
 */
package so.rework.app.ui.model

sealed interface ProgressDialogState {
    data class Loading(
        val title: String,
        val subTitle: String? = null,
        val cancelable: Boolean = true,
        val modal: Boolean = false
    ) : ProgressDialogState

    data object Done : ProgressDialogState
}
