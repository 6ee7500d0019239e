/*
 * Draws one row of an organization department picker: indentation by depth, an expand chevron, the
 * department name with a count, an optional check-all checkbox and an optional overflow menu. The
 * row holds no expansion state of its own. A click hands the department to onToggle, and the
 * chevron only reflects the `expanded` flag of the department the caller passes back in. Check
 * state works the same way: the caller owns it and supplies it through isChecked. Only the
 * overflow menu keeps local state, its open/closed flag, and each of its items forwards to a
 * caller callback.
 */
package so.rework.app.ui.screens.contacts.picker.organizationchart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import app.rendavan.desktop.desktop.generated.resources.collapse_all
import app.rendavan.desktop.desktop.generated.resources.expand_all
import app.rendavan.desktop.desktop.generated.resources.refresh

import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.buttons.OxCheckboxDefaults
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.theme.RendaVanTheme

/**
 * totalCount is both the number shown beside the name and the gate for the checkbox. depthProvider
 * is a lambda and is called while the row content is composed.
 */
@Composable
fun OrganizationDepartmentPickerView(
    department: OrganizationDepartmentWithMetaData,
    totalCount: Int,
    isChecked: Boolean,
    showCheckBox: Boolean,
    enabledCheckBox: Boolean = true,
    showMoreMenu: Boolean,
    depthProvider: () -> Int = { 0},
    onToggle: (OrganizationDepartmentWithMetaData) -> Unit,
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit,
    onCheckAllClicked: (OrganizationDepartmentWithMetaData) -> Unit,
) {
    // The whole 40dp row is clickable and sends this department to onToggle. The checkbox and menu
    // button inside it handle their own clicks.
    Row(
        modifier = Modifier.height(40.dp).fillMaxWidth()
            .handMouseClickable { onToggle(department) }
            .padding(start = 16.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Indent is 10dp per depth level, so depth 3 gives a 30dp spacer. A depth of 0 or less
        // adds no spacer.
        val depth = depthProvider()
        if(depth > 0){
            Spacer(modifier = Modifier.width(10.dp * depth))
        }
        // The chevron shows department.expanded as given. Tapping the row does not change it until
        // the caller recomposes with an updated department.
        DepartmentPickerExpandIcon(
            expanded = department.expanded
        )
        // weight(1f) makes the label fill the remaining width, which pushes the checkbox and menu
        // to the row's end.
        NameWithCount(
            name = department.name,
            count = totalCount,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f)
        )

        // The checkbox appears only when it is requested and the count is positive. A department
        // with a count of 0 gets no checkbox even when showCheckBox is true.
        if(showCheckBox && 0 < totalCount) {
            Box(
                modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                contentAlignment = Alignment.TopStart
            ) {
                // The new checked value is ignored and the department is passed to
                // onCheckAllClicked. The box changes only when the caller supplies a new
                // isChecked. When the box is disabled, its checked colour switches to the theme's
                // secondaryText.
                OxCheckbox(
                    checked = isChecked,
                    onCheckedChange = {
                        onCheckAllClicked(department)
                    },
                    modifier = Modifier,
                    enabled = enabledCheckBox,
                    size = 16.dp,
                    colors = if (enabledCheckBox) OxCheckboxDefaults.colors() else OxCheckboxDefaults.colors(checkedColor = RendaVanTheme.colorScheme.secondaryText)
                )
            }
        }
        if(showMoreMenu){
            MorePickerMenu(
                modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                onCollapseAllClicked = onCollapseAllClicked,
                onExpandAllClicked = onExpandAllClicked,
                onRefreshClicked = onRefreshClicked
            )
        }
    }
}


@Composable
fun DepartmentPickerExpandIcon(
    expanded: Boolean
) {
    // A down chevron is shown when the department is expanded and a right chevron when it is
    // collapsed.
    val painterRes = if (expanded) {
        painterResource(Res.drawable.chevron_down)
    } else {
        painterResource(Res.drawable.chevron_right)
    }

    Icon(
        painter = painterRes,
        contentDescription = "expanded",
        modifier = Modifier.size(16.dp),
        tint = RendaVanTheme.colorScheme.dockIconTint,
    )
}

@Composable
private fun NameWithCount(
    name: String,
    count: Int,
    modifier: Modifier = Modifier
) {
    // For name "Sales" and count 12 the label reads "Sales (12)".
    val nameWithCount = "$name ($count)"
    Text(
        text = nameWithCount,
        modifier = modifier,
        style = RendaVanTheme.typography.labelLarge.copy(
            color = RendaVanTheme.colorScheme.font2F2F2F,
        )
    )
}

@Composable
private fun MorePickerMenu(
    modifier: Modifier = Modifier,
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit
) {
    // The open flag is local to this menu and remembered across recompositions. It is not shared
    // with other rows.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Each press flips the menu between open and closed.
        OxIconButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.size(24.dp),
            content = { Icon(
                imageVector = Icons.Default.MoreVert,
                tint = RendaVanTheme.colorScheme.font5D5D5D,
                contentDescription = ""
            ) },
        )

        // A dismiss request, such as a click outside the menu, closes it. The zero offset places
        // the menu with no extra shift from its default position.
        OxDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            offset = DpOffset(0.dp, 0.dp),
        ) {
            // Every item runs its callback first and then closes the menu, so the menu is already
            // shut when the caller's action takes effect.
            OxDropdownMenuItem(
                text = stringResource(Res.string.collapse_all),
                onClick = {
                    onCollapseAllClicked()
                    expanded = false
                },
            )
            OxDropdownMenuItem(
                text = stringResource(Res.string.expand_all),
                onClick = {
                    onExpandAllClicked()
                    expanded = false
                },
            )
            OxDropdownMenuItem(
                text = stringResource(Res.string.refresh),
                onClick = {
                    onRefreshClicked()
                    expanded = false
                },
            )
        }
    }
}
