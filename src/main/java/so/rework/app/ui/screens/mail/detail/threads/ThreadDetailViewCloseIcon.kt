/*
 * Draws the 24 dp toolbar close icon for the thread detail view, tinted with a colour from the app
 * theme instead of the default content colour.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_toolbar_close

import org.jetbrains.compose.resources.painterResource

import so.rework.app.ui.theme.RendaVanTheme

val threadDetailViewCloseIcon = @Composable {
    // The tint comes from RendaVanTheme.colorScheme.searchBarIconTint, and no content description
    // is set.
    Icon(
        painter = painterResource(Res.drawable.ic_toolbar_close), contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = RendaVanTheme.colorScheme.searchBarIconTint)
}
