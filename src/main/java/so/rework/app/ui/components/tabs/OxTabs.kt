package so.rework.app.ui.components.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/**
 * A row of tabs as wide as its tabs, scrolling when the space is smaller, so that a toolbar can
 * put its buttons beside it. The selected tab marks itself (OxTab); an index outside the tabs
 * marks none.
 */
@Composable
fun OxTabScrollableRow(
    backgroundColor: Color,
    shape: Shape,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = Row(
    modifier = modifier.clip(shape).background(backgroundColor).horizontalScroll(rememberScrollState()),
    verticalAlignment = Alignment.CenterVertically,
) { content() }

/**
 * A tab; the selected one is underlined in activeColor.
 */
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
    modifier = Modifier.drawBehind {
        if (selected) {
            val line = 2.dp.toPx()
            drawRect(activeColor, Offset(0f, size.height - line), Size(size.width, line))
        }
    },
    selectedContentColor = activeColor,
    unselectedContentColor = inactiveColor,
    text = { Text(text, style = RendaVanTheme.typography.labelLarge) },
)
