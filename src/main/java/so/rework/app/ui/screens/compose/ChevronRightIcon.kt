/*
 * Holds a composable lambda that draws the chevron_right drawable as a 16 dp Material 3 Icon,
 * fitting a @Composable () -> Unit slot.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import org.jetbrains.compose.resources.painterResource

/**
 * With no tint argument, the Icon paints the drawable in the current content color, and the null
 * description gives it no accessibility label.
 */
private val chevronRightIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.chevron_right),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
