/*
 * Draws the collapsible category header row for one account in the mail drawer. It reads the
 * shared per-account expansion map and the current folder selection. Toggling the header only
 * reports the change to NavigationMailDrawerComponent. The row then redraws when categoryExpanded
 * changes, and that map also controls whether FolderSectionItem shows the category folders under
 * this header.
 */
package so.rework.app.ui.screens.mail.drawer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.categories
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.FolderView
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.mail.drawer.component.CategoryHeaderItemView

internal class CategoryHeaderSectionItem(
    private val item: FolderView,
    private val folder: Folder,
    private val searchActivate: Boolean,
    private val categoryExpanded: State<Map<Long, Boolean>>,
    private val selection: State<Folder?>,
    private val component: NavigationMailDrawerComponent,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val modifier: Modifier = Modifier.padding(start = 10.dp, end = 8.dp)
        // An account with no entry in the map counts as collapsed, so category headers start
        // closed.
        val isExpanded = categoryExpanded.value[item.account.id] ?: false
        // The row is highlighted only when the selected folder is this header's folder and no
        // search is active. While searching, the header never shows as selected.
        val selected = selection.value?.id == folder.id && !searchActivate
        // The expanded value shown here is not set locally. It comes back through
        // categoryExpanded, keyed by account id, after the component handles onExpanded.
        CategoryHeaderItemView(
            modifier = modifier,
            isExpanded = isExpanded,
            selected = selected,
            text = stringResource(Res.string.categories),
            iconResId = 0,
            labelResId = 0,
            onExpanded = { expand ->
                component.updateCategoryExpanded(item.account.id, expand)
            },
        )
    }
}
