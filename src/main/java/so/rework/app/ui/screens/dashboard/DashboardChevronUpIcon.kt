/*
 * Provides a reusable composable lambda that draws the chevron-up drawable as a 24 dp Icon. Its
 * content description is null, so it is treated as decorative, and it can be passed to any
 * composable slot.
 */
package so.rework.app.ui.screens.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_up
import org.jetbrains.compose.resources.painterResource

internal val dashboardChevronUpIcon: @Composable () -> Unit = {
  Icon(
    painter = painterResource(Res.drawable.chevron_up),
    contentDescription = null,
    modifier = Modifier.size(24.dp)
  )
}
