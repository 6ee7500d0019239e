/*
 * Provides a 24 dp "more" toolbar icon as one stored composable lambda with a RowScope receiver,
 * so it can only be invoked from inside a Row, and the getter returns that same instance.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.toolbar_more

import org.jetbrains.compose.resources.painterResource

import so.rework.app.ui.theme.RendaVanTheme

/**
 * The tint is fixed to iconButtonWithMenuContent, so the surrounding LocalContentColor does not
 * change this icon's colour.
 */
private val moreIcon: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(Res.drawable.toolbar_more), contentDescription = null, modifier = Modifier.size(24.dp), tint = RendaVanTheme.colorScheme.iconButtonWithMenuContent)
}
internal fun MailDetailViewMoreIcon() = moreIcon
