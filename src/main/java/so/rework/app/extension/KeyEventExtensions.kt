package so.rework.app.extension

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import so.rework.app.system.OS
import so.rework.app.system.currentOs

/**
 * The shortcut key of the running system: Command on macOS, Ctrl elsewhere.
 */
val KeyEvent.isOsMetaPressed: Boolean
    get() = if (currentOs == OS.MAC) isMetaPressed else isCtrlPressed
