package androidx.compose.material3.windowsizeclass

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** The window's size class; the main window provides it from its size (Expanded width when none does). */
val LocalWindowSizeClass = staticCompositionLocalOf { WindowSizeClass.calculateFromSize(DpSize(840.dp, 480.dp)) }
