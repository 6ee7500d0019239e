package so.rework.app.ui.components.tabs

import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Scrollable tab row; a selectedTabIndex outside the tabs draws no indicator.
 */
@Composable
fun OxTabScrollableRow(
    backgroundColor: Color,
    shape: Shape,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = PrimaryScrollableTabRow(
    selectedTabIndex = selectedTabIndex.coerceAtLeast(0),
    modifier = modifier.clip(shape),
    containerColor = backgroundColor,
    edgePadding = 0.dp,
    indicator = {
        if (selectedTabIndex >= 0) {
            TabRowDefaults.PrimaryIndicator(
                Modifier.tabIndicatorOffset(selectedTabIndex, matchContentSize = true),
                color = RendaVanTheme.colorScheme.font007AFF,
            )
        }
    },
    divider = {},
    tabs = content,
)

@Composable
fun OxTab(
    text: String,
    activeColor: Color,
    inactiveColor: Color,
    selected: Boolean,
    onClick: () -> Unit,
) = Tab(
    selected = selected,
    onClick = onClick,
    selectedContentColor = activeColor,
    unselectedContentColor = inactiveColor,
    text = { Text(text, style = RendaVanTheme.typography.labelLarge) },
)
