package so.rework.app.ui.model.drawer

/** The drawer's .eml import: Loading while files are read ([percent] of [total] done), else Idle. */
sealed interface ImportMessageStatus {
    data object Idle : ImportMessageStatus
    data class Loading(val current: Int, val total: Int, val percent: Int) : ImportMessageStatus
}
