package so.rework.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_app_settings
import app.rendavan.desktop.desktop.generated.resources.toolbar_help
import org.jetbrains.compose.resources.painterResource

/**
 * The main window's own icons.
 */
object Icons {
    object System {
        @Composable
        fun help(): Painter = painterResource(Res.drawable.toolbar_help)

        @Composable
        fun settings(): Painter = painterResource(Res.drawable.toolbar_app_settings)
    }
}
