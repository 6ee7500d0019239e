package so.rework.app.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.dropdowns.OxExposedDropdownField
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
    OxExposedDropdownField(value, expanded, enabled, if (enabled) RendaVanTheme.colorScheme.primaryText else RendaVanTheme.colorScheme.secondaryText)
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
