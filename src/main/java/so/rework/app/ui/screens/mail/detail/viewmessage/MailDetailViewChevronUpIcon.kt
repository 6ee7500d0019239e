/*
 * Keeps a 24 dp chevron-up icon, with no row alignment, in one top-level lambda, and the getter
 * returns that same instance on every call.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_up

import org.jetbrains.compose.resources.painterResource

/**
 * The icon is tinted by the surrounding LocalContentColor, and the null description leaves it
 * unlabelled for accessibility.
 */
private val chevronUpIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(Res.drawable.chevron_up), contentDescription = null, modifier = Modifier.size(24.dp))
}
internal fun MailDetailViewChevronUpIcon() = chevronUpIcon
