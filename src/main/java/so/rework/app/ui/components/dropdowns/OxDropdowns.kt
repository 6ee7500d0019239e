/*
 * Wraps material dropdown menus in the app's look. DropDownOption pairs a value with its label for
 * callers building menus. OxDropdownMenu and OxDropdownMenuItem restyle the popup and its rows,
 * and OxDropdownMenuSeparatorItem splits groups in the menu border's colour.
 * OxExposedDropdownMenuBox keeps its own open flag and composes OxExposedDropdownField as the
 * anchor. A click on the field opens the menu, and the dismiss lambda given to content closes it.
 * OxEventPopupMenuBox leaves that flag to the caller.
 */
package so.rework.app.ui.components.dropdowns

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/**
 * One choice of a menu: the value it stands for and the name shown for it.
 */
data class DropDownOption<T>(val value: T, val optionName: String)

/**
 * Popup menu; a given width fixes the menu's width, otherwise it wraps its items.
 */
@Composable
fun OxDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    width: Dp? = null,
    shape: Shape = RoundedCornerShape(8.dp),
    containerColor: Color = RendaVanTheme.colorScheme.dialogBackground,
    content: @Composable ColumnScope.() -> Unit,
) = DropdownMenu(
    expanded = expanded,
    onDismissRequest = onDismissRequest,
    modifier = if (width != null) modifier.width(width) else modifier,
    offset = offset,
    shape = shape,
    containerColor = containerColor,
    border = BorderStroke(1.dp, RendaVanTheme.colorScheme.contextMenuDivider),
    content = content,
)

/**
 * A menu row: the optional leading content, then content (e.g. a colour swatch) and the text, then
 * the optional trailing icon.
 */
@Composable
fun OxDropdownMenuItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingContent: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) = DropdownMenuItem(
    text = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // content comes before the text, so a swatch or marker sits left of the label, 8 dp
            // apart.
            content?.invoke()
            // The label always uses the theme's primary text colour, whatever enabled is.
            Text(text, style = RendaVanTheme.typography.bodyMedium, color = RendaVanTheme.colorScheme.primaryText)
        }
    },
    onClick = onClick,
    modifier = modifier.heightIn(min = 32.dp),
    enabled = enabled,
    leadingIcon = leadingContent,
    trailingIcon = trailingIcon,
)

/**
 * A divider in the menu border's colour, with a 4 dp gap above and below.
 */
@Composable
fun OxDropdownMenuSeparatorItem() =
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = RendaVanTheme.colorScheme.contextMenuDivider)

/**
 * A read-only field showing value; a click opens the menu below it. content gets a lambda that
 * closes the menu, for the items to call once chosen.
 */
@Composable
fun OxExposedDropdownMenuBox(
    modifier: Modifier = Modifier,
    value: String,
    menuWidth: Dp? = null,
    enabled: Boolean = true,
    content: @Composable (dismiss: () -> Unit) -> Unit,
) {
    // Owned here, so callers cannot open or close the menu except through the field click and the
    // dismiss lambda given to content.
    var expanded by remember { mutableStateOf(false) }
    // Requests to change the open state are ignored while enabled is false, so a disabled field
    // never opens its menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // The field is the menu's anchor; enabled is passed on to menuAnchor as well.
        OxExposedDropdownField(value, expanded, enabled, RendaVanTheme.colorScheme.primaryText)
        // With menuWidth the menu takes that width; without it, matchAnchorWidth makes the menu as
        // wide as the field.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = if (menuWidth != null) Modifier.width(menuWidth) else Modifier,
            matchAnchorWidth = menuWidth == null,
            containerColor = RendaVanTheme.colorScheme.dialogBackground,
        ) {
            // The lambda only closes the menu; acting on the choice is left to the items.
            content { expanded = false }
        }
    }
}

/** The read-only field of an exposed dropdown: [value] in [textColor] and the open/closed chevron. */
@Composable
internal fun ExposedDropdownMenuBoxScope.OxExposedDropdownField(value: String, expanded: Boolean, enabled: Boolean, textColor: Color) {
    // menuAnchor marks the row as the non-editable anchor that the box opens and positions the
    // menu from. The row draws an 8 dp rounded background and outline and is at least 36 dp tall.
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
        // Weight 1 gives the text all the width the chevron leaves; a long value is cut to one
        // line with an ellipsis.
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = RendaVanTheme.typography.bodyMedium,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron's direction follows expanded.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded)
    }
}

/**
 * Anchored popup box whose open state the caller holds.
 */
@Composable
fun OxEventPopupMenuBox(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ExposedDropdownMenuBoxScope.() -> Unit,
) = ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = onExpandedChange, modifier = modifier, content = content)
