/*
 * Supplies a 24 dp chevron-up icon as a composable with a RowScope receiver, so it can only be
 * invoked inside a Row, where it centres itself vertically whatever the row's own alignment.
 */
package so.rework.app.ui.screens.mail.detail.viewmessage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_up

import org.jetbrains.compose.resources.painterResource

private val alignedChevronUpIcon: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(Res.drawable.chevron_up), contentDescription = null, modifier = Modifier.size(24.dp).align(Alignment.CenterVertically))
}
/**
 * Each call returns the same stored lambda.
 */
internal fun MailDetailViewAlignedChevronUpIcon() = alignedChevronUpIcon
