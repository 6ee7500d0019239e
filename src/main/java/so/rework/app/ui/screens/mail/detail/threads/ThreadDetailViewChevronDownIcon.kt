/*
 * Draws a 24 dp downward chevron as a composable with no parameters; unlike the aligned variant,
 * it sets no alignment, so its parent decides where it sits.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down

import org.jetbrains.compose.resources.painterResource

val threadDetailViewChevronDownIcon = @Composable {
    // A null contentDescription means screen readers get no label for this icon.
    Icon(
        painter = painterResource(Res.drawable.chevron_down),
        contentDescription = null,
        modifier = Modifier.size(24.dp))
}
