/*
 * Draws the close drawable from the generated resources as a fixed 24 dp icon with no
 * accessibility label.
 */
package so.rework.app.ui.screens.calendar.views.days

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_close_1
import org.jetbrains.compose.resources.painterResource

@Composable
fun EventDaysViewCloseIcon() {
    // Icon tints the painter with the current content color by default, and the null description
    // means screen readers get no label from the icon itself.
    Icon(
        painter = painterResource(Res.drawable.toolbar_close_1),
        contentDescription = null,
        modifier = Modifier.size(24.dp)
    )
}
