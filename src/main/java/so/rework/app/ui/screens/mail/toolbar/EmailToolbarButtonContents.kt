/*
 * Holds the composable content for the toolbar's new-mail button: a 24 dp pencil icon, an 8 dp
 * gap, then the localized new-mail label in the theme's labelMedium style. Because the lambda has
 * a RowScope receiver, it can be passed straight to a Row-based content slot, such as a Material
 * button's content, and its children lay out left to right.
 */
package so.rework.app.ui.screens.mail.toolbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.composer_new_mail
import app.rendavan.desktop.desktop.generated.resources.pencil

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.theme.RendaVanTheme

/**
 * The lambda is stored once in a singleton, so every caller reuses the same instance. The icon and
 * string resources are looked up each time it composes.
 */
internal object EmailToolbarButtonContents {
  // Content of the new-mail button: pencil icon followed by its label.
  val newMailButtonContent: @Composable RowScope.() -> Unit = {
      Icon(painter = painterResource(Res.drawable.pencil),
      contentDescription = null, modifier = Modifier.size(24.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = stringResource(Res.string.composer_new_mail), style =
      RendaVanTheme.typography.labelMedium)
    }
}
