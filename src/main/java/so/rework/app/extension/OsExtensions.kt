package so.rework.app.extension

import so.rework.app.system.OS

/**
 * Whether the app's menus live inside its window. macOS shows them in the system menu bar
 * instead, so only there the window gets a menu bar of its own.
 */
fun OS.isInAppAppMenus(): Boolean = this != OS.MAC
