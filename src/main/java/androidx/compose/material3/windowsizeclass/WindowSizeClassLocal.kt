package androidx.compose.material3.windowsizeclass

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The width classes of a window: Compact below 600 dp, Medium below 840 dp, Expanded above. */
enum class WindowWidthSizeClasses { Compact, Medium, Expanded }

/** The size class of the window a screen is shown in. */
data class WindowSizeClass(val widthSizeClass: WindowWidthSizeClasses) {
    companion object {
        fun calculateFromWidth(width: Dp): WindowSizeClass = WindowSizeClass(
            when {
                width < 600.dp -> WindowWidthSizeClasses.Compact
                width < 840.dp -> WindowWidthSizeClasses.Medium
                else -> WindowWidthSizeClasses.Expanded
            }
        )
    }
}

/** The window's size class; the main window provides it from its width (Expanded when none does). */
val LocalWindowSizeClass = staticCompositionLocalOf { WindowSizeClass(WindowWidthSizeClasses.Expanded) }
