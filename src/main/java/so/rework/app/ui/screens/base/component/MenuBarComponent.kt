package so.rework.app.ui.screens.base.component

/**
 * A component whose window shows the program's menu bar.
 */
interface MenuBarComponent
