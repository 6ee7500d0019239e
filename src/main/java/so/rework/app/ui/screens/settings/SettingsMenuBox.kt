package so.rework.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.theme.RendaVanTheme

/**
 * A settings menu inside an ExposedDropdownMenuBox: the field showing [value] and, while
 * [expanded], the menu; closing it goes through [onExpandedChange].
 */
@Composable
internal fun ExposedDropdownMenuBoxScope.SettingsMenuBox(
    value: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(RendaVanTheme.colorScheme.dialogBackground, RoundedCornerShape(8.dp))
            .border(1.dp, RendaVanTheme.colorScheme.mainContainerOutline, RoundedCornerShape(8.dp))
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = RendaVanTheme.typography.bodyMedium,
            color = if (enabled) RendaVanTheme.colorScheme.primaryText else RendaVanTheme.colorScheme.secondaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ExposedDropdownMenuDefaults.TrailingIcon(expanded)
    }
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = { onExpandedChange(false) },
        containerColor = RendaVanTheme.colorScheme.dialogBackground,
        content = content,
    )
}

/** A menu item that closes the menu after [onClick]; the current choice shows a check. */
@Composable
internal fun SettingsMenuItem(text: String, selected: Boolean, onExpandedChange: (Boolean) -> Unit, onClick: () -> Unit) {
    OxDropdownMenuItem(
        text = text,
        onClick = {
            onClick()
            onExpandedChange(false)
        },
        trailingIcon = if (selected) {
            { Icon(Icons.Default.Check, contentDescription = null) }
        } else {
            null
        },
    )
}
