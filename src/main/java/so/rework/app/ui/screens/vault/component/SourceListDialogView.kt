/*
 * Shows one answer's chunk group in a dialog as a scrollable list no taller than 420 dp. Which
 * chunks are open comes from the pane component's expandChunks flow, and each expand or collapse
 * goes back to the component by index. Opening an email calls onConfirm first and then the
 * component's showEmail.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.OfficeVault
import so.rework.app.ui.model.DialogAdditionalView
import so.rework.app.ui.screens.vault.OfficeOraclePaneComponent

/**
 * The sources of an answer in the source-list dialog: each can be expanded, and opening one closes
 * the dialog.
 */
internal class SourceListDialogView(
    private val group: OfficeVault.ChunkGroup,
    private val component: OfficeOraclePaneComponent,
) : DialogAdditionalView {
    @Composable
    override fun view(onConfirm: () -> Unit) {
        // Collected as state, so the list recomposes whenever the component changes the expanded
        // set; the dialog keeps no copy of its own.
        val expandChunks by component.expandChunks.collectAsState()
        Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            ChunkItems(
                modifier = Modifier,
                data = group,
                expandChunks = expandChunks,
                showEmail = { id ->
                    onConfirm()
                    component.showEmail(id)
                },
                actionExpandOrCollapse = { index, expand -> component.expandOrCollapse(index, expand) },
            )
        }
    }
}
