/*
 * Wraps a 24 dp sensitivity-property icon in one top-level composable lambda, and the getter
 * returns that single instance to each caller.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_property_sensitivity

import org.jetbrains.compose.resources.painterResource

/**
 * Without a tint the icon uses LocalContentColor, and the null description makes screen readers
 * skip it.
 */
private val sensitivityIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(Res.drawable.ic_property_sensitivity), contentDescription = null, modifier = Modifier.size(24.dp))
}
internal fun MailDetailViewSensitivityIcon() = sensitivityIcon
