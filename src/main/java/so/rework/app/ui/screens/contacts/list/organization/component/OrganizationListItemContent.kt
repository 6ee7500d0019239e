/*
 * Renders one row of the organization chart list for a given index. The constructor captures the
 * whole item list, the chart mode, the expanded and checked department ids, and every callback, so
 * each call needs only a list index. A call reads the item at that index and decides whether it
 * should be drawn. It then passes the item, the per-row checked state and the callbacks on to
 * OrganizationItemView, which does the actual drawing.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.ninefolders.hd3.domain.repository.OrganizationChartMode
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import com.rework.foundation.model.organizationchart.OrganizationUserBridge

/**
 * The item content of the organization list for each index; the lazy list calls it from its item
 * lambda.
 */
class OrganizationListItemContent(
    private val items: List<OrganizationUserBridge>,
    private val mode: OrganizationChartMode,
    private val matchEmptyDepartment: (OrganizationUserBridge, OrganizationChartMode) -> Boolean,
    private val showDepartmentTree: List<String>,
    private val checkedDepartmentIds: List<String>,
    private val onToggle: (OrganizationDepartmentWithMetaData) -> Unit,
    private val selected: String?,
    private val disabledCheckEmails: List<String>,
    private val onClickItem: (OrganizationUser, OrganizationDepartmentWithMetaData) -> Unit,
    private val isPickerMode: Boolean,
    private val isChecked: (String) -> Boolean,
    private val onCheckedChange: (Boolean, String, String) -> Unit,
    private val onCollapseAllClicked: () -> Unit,
    private val onExpandAllClicked: () -> Unit,
    private val onRefreshClicked: () -> Unit,
    private val onCheckAllClicked: (Boolean, OrganizationDepartmentWithMetaData) -> Unit,
    private val isEnabledDepartmentCheckBox: suspend (OrganizationUserBridge) -> Boolean,
) {
    /**
     * Declared as an operator so an instance can be called like a function. The index must lie in
     * 0 until items.size, or reading the list throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // The Column is emitted even when the query filter draws nothing. A rejected row therefore
        // becomes an empty, zero-size item and does not shift the positions of later indices.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Outside query mode, every item is drawn whatever its members or tree state.
            if (mode.isQuery()) {
                // In query mode only departments that match, have members or are expanded are shown
                val isEmptyD = matchEmptyDepartment(item, mode)
                // Any one of the three conditions is enough. For example, a department with no
                // members whose serverId is not in showDepartmentTree, and for which
                // matchEmptyDepartment returns false, is skipped. Both contains checks scan their
                // lists linearly on each recomposition.
                if (isEmptyD || item.members.isNotEmpty() || showDepartmentTree.contains(item.department.serverId))
                    // This branch omits isEnabledDepartmentCheckBox, so OrganizationItemView falls
                    // back to its own default for that parameter. Each remember keyed on a
                    // callback keeps the same wrapper lambda across recompositions until that
                    // callback instance changes.
                    OrganizationItemView(
                        item = item,
                        index = index,
                        onToggle = onToggle,
                        selected = selected,
                        disabledCheckEmails = disabledCheckEmails,
                        onClickItem = onClickItem,
                        isPickerMode = isPickerMode,
                        isChecked = isChecked,
                        isDepartmentChecked = checkedDepartmentIds.contains(item.department.serverId),
                        onCheckedChange = onCheckedChange,
                        onCollapseAllClicked = remember(onCollapseAllClicked) { { onCollapseAllClicked() } },
                        onExpandAllClicked = remember(onExpandAllClicked) { { onExpandAllClicked() } },
                        onRefreshClicked = remember(onRefreshClicked) { { onRefreshClicked() } },
                        onCheckAllClicked = onCheckAllClicked
                    )
            } else
                OrganizationItemView(
                    item = item,
                    index = index,
                    onToggle = onToggle,
                    selected = selected,
                    disabledCheckEmails = disabledCheckEmails,
                    onClickItem = onClickItem,
                    isPickerMode = isPickerMode,
                    isChecked = isChecked,
                    isDepartmentChecked = checkedDepartmentIds.contains(item.department.serverId),
                    isEnabledDepartmentCheckBox = isEnabledDepartmentCheckBox,
                    onCheckedChange = onCheckedChange,
                    onCollapseAllClicked = remember(onCollapseAllClicked) { { onCollapseAllClicked() } },
                    onExpandAllClicked = remember(onExpandAllClicked) { { onExpandAllClicked() } },
                    onRefreshClicked = remember(onRefreshClicked) { { onRefreshClicked() } },
                    onCheckAllClicked = onCheckAllClicked
                )
        }
    }
}
