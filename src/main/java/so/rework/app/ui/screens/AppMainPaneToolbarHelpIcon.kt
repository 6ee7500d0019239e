/*
 * Supplies the help toolbar icon as a stored composable lambda, sized and tinted like the settings
 * icon. It draws the generated help drawable at 22 dp, white, with a null content description, so
 * accessibility services skip it.
 */
package so.rework.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_help
import org.jetbrains.compose.resources.painterResource

internal val AppMainPaneToolbarHelpIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.toolbar_help),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
