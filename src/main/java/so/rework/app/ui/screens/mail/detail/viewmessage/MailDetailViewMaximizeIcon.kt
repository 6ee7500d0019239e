/*
 * Stores a 24 dp maximize icon as a single composable lambda with a RowScope receiver, and the
 * getter returns that one instance each time.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_accessory_maximize

import org.jetbrains.compose.resources.painterResource

/**
 * The RowScope receiver means the lambda can only be invoked inside a Row, and the colour follows
 * LocalContentColor.
 */
private val maximizeIcon: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(Res.drawable.ic_accessory_maximize), contentDescription = null, modifier = Modifier.size(24.dp))
}
internal fun MailDetailViewMaximizeIcon() = maximizeIcon
