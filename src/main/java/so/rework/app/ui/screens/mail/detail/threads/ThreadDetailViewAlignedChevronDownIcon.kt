/*
 * Draws a 24 dp downward chevron that is centred vertically in whichever Row passes in its scope.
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
import app.rendavan.desktop.desktop.generated.resources.chevron_down

import org.jetbrains.compose.resources.painterResource

/**
 * The caller must pass its RowScope because align(Alignment.CenterVertically) exists only in that
 * scope, and with(rowScope) makes it available; contentDescription is null, so the icon has no
 * label.
 */
val threadDetailViewAlignedChevronDownIcon = @Composable { rowScope: RowScope ->
    Icon(painter =
        painterResource(Res.drawable.chevron_down),
        contentDescription = null,
        modifier = with(rowScope) { Modifier.size(24.dp).align(Alignment.CenterVertically) })
}
