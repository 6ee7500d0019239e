package so.rework.app.ui.components.splitpane

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.splitpane.SplitterScope
import so.rework.app.ui.theme.RendaVanTheme
import java.awt.Cursor

/**
 * Splitter of a horizontal split pane: a 1dp line, dragged through a 8dp wide handle.
 */
fun SplitterScope.horizontalSplitter() {
    visiblePart {
        Box(Modifier.width(1.dp).fillMaxHeight().background(RendaVanTheme.colorScheme.mainContainerOutline))
    }
    handle {
        Box(
            Modifier.markAsHandle()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .width(8.dp)
                .fillMaxHeight()
        )
    }
}

/**
 * Splitter of a vertical split pane: a 1dp line, dragged through a 8dp high handle.
 */
fun SplitterScope.verticalSplitter() {
    visiblePart {
        Box(Modifier.height(1.dp).fillMaxWidth().background(RendaVanTheme.colorScheme.mainContainerOutline))
    }
    handle {
        Box(
            Modifier.markAsHandle()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
                .height(8.dp)
                .fillMaxWidth()
        )
    }
}
