/*
 * Defines the toolbar's 16 dp "more" icon, drawn from a generated drawable resource.
 */
package so.rework.app.ui.screens.contacts.picker.organizationchart

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_more
import org.jetbrains.compose.resources.painterResource

/**
 * Held as a composable lambda value, so it can be passed wherever a () -> Unit composable slot is
 * expected.
 */
internal val ToolbarMoreIcon: @Composable () -> Unit = {
    Icon(
        painterResource(Res.drawable.toolbar_more),
        "moreMenu",
        modifier = Modifier.size(16.dp)
    )
}
