/*
 * Wraps each title-bar drawable in a painter that keeps the drawable's own colours. help and
 * settings load their resource through titleBarIcon, which wraps the loaded painter once for each
 * painter instance.
 */
package so.rework.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_app_settings
import app.rendavan.desktop.desktop.generated.resources.toolbar_help
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The main window's own icons. They sit on the dark title bar in their own light colour, so an
 * Icon's tint does not apply to them.
 */
object Icons {
    object System {
        @Composable
        fun help(): Painter = titleBarIcon(Res.drawable.toolbar_help)

        @Composable
        fun settings(): Painter = titleBarIcon(Res.drawable.toolbar_app_settings)
    }
}

@Composable
private fun titleBarIcon(resource: DrawableResource): Painter {
    val painter = painterResource(resource)
    // Keyed on the loaded painter, so the wrapper is rebuilt only when painterResource hands back
    // a different painter.
    return remember(painter) { OwnColorPainter(painter) }
}

private class OwnColorPainter(private val painter: Painter) : Painter() {
    override val intrinsicSize get() = painter.intrinsicSize

    /**
     * Returning true tells Painter that the filter has been applied, so the base class never draws
     * through a filtered layer. Because onDraw ignores the filter too, a tint passed by Icon is
     * dropped.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean = true

    override fun DrawScope.onDraw() {
        // Draws the wrapped painter over this painter's whole draw size, with no filter of its
        // own.
        with(painter) { draw(size) }
    }
}
