/*
 * Draws the toolbar close drawable as a 24dp Material icon, held in a composable lambda that
 * callers invoke or hand on to other composables.
 */
package so.rework.app.ui.screens.calendar.views.month

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_close_1

import org.jetbrains.compose.resources.painterResource

/**
 * Null contentDescription marks the icon as decorative, so accessibility services skip it and any
 * label must come from the surrounding control.
 */
internal val CloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.toolbar_close_1),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}
