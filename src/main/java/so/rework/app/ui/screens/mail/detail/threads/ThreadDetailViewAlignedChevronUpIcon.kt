/*
 * Draws a 24 dp upward chevron that is centred vertically in whichever Row passes in its scope.
 */
package so.rework.app.ui.screens.mail.detail.threads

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

/**
 * The RowScope parameter is required because align(Alignment.CenterVertically) is only available
 * inside a Row; the icon carries no content description.
 */
val threadDetailViewAlignedChevronUpIcon = @Composable { rowScope: RowScope ->
    Icon(painter =
        painterResource(Res.drawable.chevron_up),
        contentDescription = null,
        modifier = with(rowScope) { Modifier.size(24.dp).align(Alignment.CenterVertically) })
}
