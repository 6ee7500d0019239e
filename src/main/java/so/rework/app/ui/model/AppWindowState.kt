package so.rework.app.ui.model

/**
 * FixedScreen is the account setup window (fixed size, not saved); MainScreen holds the main panes.
 */
enum class AppWindowState {
    FixedScreen,
    MainScreen,
}
