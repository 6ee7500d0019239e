package so.rework.app.ui.screens.base.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.error
import app.rendavan.desktop.desktop.generated.resources.sync_errors
import com.ninefolders.hd3.domain.manager.SyncError
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The failed-sync icon of the title bar, with the number of failures; nothing when there are none.
 * While a search is open (activated) the count is left out to save room.
 */
@Composable
fun ErrorFailedView(errors: List<SyncError>, activated: Boolean, onClick: () -> Unit) {
    if (errors.isEmpty()) return
    OxIconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        BadgedBox(badge = { if (!activated) Badge { Text(errors.size.toString()) } }) {
            Icon(
                painterResource(Res.drawable.error),
                contentDescription = stringResource(Res.string.sync_errors),
                tint = RendaVanTheme.colorScheme.dialogErrorIconTint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
