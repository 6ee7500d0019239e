/*
 * Holds a composable lambda that draws the accessory_attachment drawable as a 16 dp Material 3
 * Icon, shaped to fit any @Composable () -> Unit slot.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.accessory_attachment
import org.jetbrains.compose.resources.painterResource

/**
 * A null contentDescription leaves the icon without an accessibility label, and the default tint
 * recolors it with the current content color.
 */
private val accessoryAttachmentIcon: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(Res.drawable.accessory_attachment),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
