package so.rework.app.extension

import so.rework.app.system.OS

/**
 * Whether the app draws its menus inside its own window content (Windows, where the main window
 * draws its own title bar). Elsewhere the window gets a menu bar: the system one on macOS, the
 * window's own on Linux.
 */
fun OS.isInAppAppMenus(): Boolean = this == OS.WINDOWS
