package so.rework.app.ui.screens.mail.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.no_conversations
import app.rendavan.desktop.desktop.generated.resources.search_office_oracle
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.SyncStateStatus
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.theme.RendaVanTheme

/** An empty folder or search; an empty search offers to ask Office Oracle ([onSearch]) when [isSearch]. */
@Composable
fun MailListEmptyView(isSearch: Boolean, folder: Folder, syncState: SyncState, onSearch: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (syncState.status == SyncStateStatus.Loading) {
            LoadingView()
        } else {
            Text(stringResource(Res.string.no_conversations), style = RendaVanTheme.typography.titleSmall, color = RendaVanTheme.colorScheme.secondaryText)
        }
        if (isSearch && folder.isSearch()) {
            TextButton(onClick = onSearch) {
                Text(stringResource(Res.string.search_office_oracle), color = RendaVanTheme.colorScheme.primaryHighlight)
            }
        }
    }
}
