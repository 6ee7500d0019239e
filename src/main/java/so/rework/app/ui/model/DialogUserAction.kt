package so.rework.app.ui.model

/**
 * How the user answered a dialog: its confirm button, or its dismiss button or closing it.
 */
enum class DialogUserAction {
    Ok,
    Cancel,
}
