package androidx.compose.material3.windowsizeclass

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.window.WindowScope

/** The window the composition is drawn in (null outside a window); web views attach to it. */
val LocalWindowScope = staticCompositionLocalOf<WindowScope?> { null }
