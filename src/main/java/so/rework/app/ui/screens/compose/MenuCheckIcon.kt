/*
 * Holds a composable lambda that draws the menu_check drawable as a 16 dp Material 3 Icon, fitting
 * a @Composable () -> Unit slot.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.menu_check
import org.jetbrains.compose.resources.painterResource

/**
 * With the default tint the check mark takes the current content color, and the null
 * contentDescription gives it no accessibility label.
 */
private val menuCheckIcon: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(Res.drawable.menu_check),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
