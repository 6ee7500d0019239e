/*
 * Holds a 24 dp chevron-down icon as one top-level composable lambda, and the getter returns that
 * single instance to every caller.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down

import org.jetbrains.compose.resources.painterResource

/**
 * With no tint given, Icon draws in LocalContentColor, and the null description marks the icon as
 * decorative.
 */
private val chevronDownIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(Res.drawable.chevron_down), contentDescription = null, modifier = Modifier.size(24.dp))
}
internal fun MailDetailViewChevronDownIcon() = chevronDownIcon
