/*
 * Supplies a small 16 dp chevron-down icon as RowScope content, so it can be dropped into any
 * Row-based toolbar button slot, either alone or after other content.
 */
package so.rework.app.ui.screens.mail.toolbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down

import org.jetbrains.compose.resources.painterResource

/**
 * The icon's null content description means accessibility services skip it.
 */
internal object EmailToolbarMoreButtonContents {
  // Dropdown chevron shown inside a toolbar button.
  val chevronDownContent: @Composable RowScope.() -> Unit = {
      Icon(painter = painterResource(Res.drawable.chevron_down),
      contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
