/*
 * Draws one department row of an organization chart list. The row is a 48dp clickable line
 * indented by depth, with a chevron for the expanded state, the department name with a count, and
 * an optional overflow menu. A click anywhere on the row hands the department back through
 * onToggle. The row keeps no expansion state and draws whatever department.expanded holds, so the
 * caller must pass an updated department for the chevron to flip. The overflow menu keeps only its
 * own open/closed flag and forwards collapse-all, expand-all and refresh to the caller.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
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
import app.rendavan.desktop.desktop.generated.resources.more_square
import app.rendavan.desktop.desktop.generated.resources.refresh
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.theme.RendaVanTheme

/**
 * totalCount is shown exactly as passed and is not derived from department. depthProvider defaults
 * to 0, which means no indentation.
 */
@Composable
fun OrganizationDepartmentView(
    department: OrganizationDepartmentWithMetaData,
    totalCount: Int,
    showMoreMenu: Boolean,
    depthProvider: () -> Int = { 0 },
    onToggle: (OrganizationDepartmentWithMetaData) -> Unit,
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit,
) {
    // The click modifier sits before padding, so the clickable area covers the whole 48dp row,
    // padding included.
    Row(
        modifier = Modifier
            .height(48.dp)
            .fillMaxWidth()
            .handMouseClickable { onToggle.invoke(department) }
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Depth is read through a lambda inside the Row content rather than passed as a plain
        // value.
        val depth = depthProvider()
        // A depth of zero or below adds no spacer, so top-level rows start right at the 16dp
        // padding.
        if (depth > 0) {
            // The indent grows 10dp per level; for example, depth 3 gives a 30dp spacer before the
            // chevron.
            Spacer(modifier = Modifier.width(10.dp * depth))
        }

        DepartmentExpandIcon(expanded = department.expanded)

        // weight(1f) lets the label take all leftover width, which pushes the menu button to the
        // row's end.
        NameWithCount(
            name = department.name,
            count = totalCount,
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f)
        )

        // When showMoreMenu is false, the label still fills the row because of its weight.
        if (showMoreMenu) {
            MoreMenu(
                modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                onCollapseAllClicked = onCollapseAllClicked,
                onExpandAllClicked = onExpandAllClicked,
                onRefreshClicked = onRefreshClicked
            )
        }
    }
}

@Composable
fun DepartmentExpandIcon(expanded: Boolean) {
    // The chevron points down for an expanded department and right for a collapsed one.
    val painterRes = if (expanded) {
        painterResource(Res.drawable.chevron_down)
    } else {
        painterResource(Res.drawable.chevron_right)
    }

    Icon(
        painter = painterRes,
        contentDescription = "expanded",
        modifier = Modifier.size(24.dp),
        tint = RendaVanTheme.colorScheme.dockIconTint
    )
}

@Composable
private fun NameWithCount(
    name: String,
    count: Int,
    modifier: Modifier = Modifier
) {
    // The count is appended in parentheses; for example, name "Sales" with count 12 shows "Sales
    // (12)".
    Text(
        text = "$name ($count)",
        modifier = modifier,
        style = RendaVanTheme.typography.labelLarge.copy(
            color = RendaVanTheme.colorScheme.font2F2F2F,
        ),
    )
}

@Composable
private fun MoreMenu(
    modifier: Modifier = Modifier,
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit,
) {
    // The open flag is remembered per menu instance, so it survives recomposition and starts
    // closed.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The button toggles the flag, so a second click while the menu is open closes it.
        OxIconButton(
            onClick = { expanded = !expanded },
            content = {
                Icon(
                    painter = painterResource(Res.drawable.more_square),
                    contentDescription = "more",
                    modifier = Modifier.size(24.dp),
                    tint = RendaVanTheme.colorScheme.dockIconTint
                )
            }
        )

        OxDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            offset = DpOffset(0.dp, 0.dp)
        ) {
            // Each item runs its callback first and then closes the menu, so one pick triggers
            // exactly one action.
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
