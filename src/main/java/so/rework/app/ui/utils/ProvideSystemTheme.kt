/*
 * Wraps content in composition locals for the drag states and text selection colours.
 */
package so.rework.app.ui.utils

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import so.rework.app.ui.dropdrop.DragChipState
import so.rework.app.ui.dropdrop.DragState
import so.rework.app.ui.theme.LocalChipDragState
import so.rework.app.ui.theme.LocalDragState

/**
 * Gives each themed window its own drag states and the system's text selection colours.
 */
@Composable
fun ProvideSystemTheme(content: @Composable () -> Unit) {
    // remember keeps each drag state for as long as this call stays composed, so every wrapped
    // window gets its own instances that survive recomposition.
    CompositionLocalProvider(
        LocalChipDragState provides remember { DragChipState() },
        LocalDragState provides remember { DragState() },
        LocalTextSelectionColors provides TextSelectionColors(Color(0xFF2F6FDE), Color(0x662F6FDE)),
        content = content,
    )
}
