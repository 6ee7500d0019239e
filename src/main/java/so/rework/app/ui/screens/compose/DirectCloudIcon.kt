/*
 * Holds a composable lambda that draws the ic_accessory_directcloud drawable as a 16 dp Material 3
 * Icon, fitting a @Composable () -> Unit slot.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_accessory_directcloud
import org.jetbrains.compose.resources.painterResource

/**
 * Color.Unspecified turns off the tint, so the drawable keeps its own colors instead of taking the
 * content color, and the null description gives it no accessibility label.
 */
private val directCloudIcon: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(Res.drawable.ic_accessory_directcloud),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Unspecified,
        )
    }
