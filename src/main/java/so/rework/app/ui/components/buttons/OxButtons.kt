/*
 * Wraps the Material 3 buttons so that every visible button shows the hand cursor through
 * handCursor, but only while it is enabled. The primary and secondary buttons build on these
 * wrappers and add a one-line label in the theme's labelLarge style. OxIconButton can hide itself
 * without leaving composition. OxIconButtonWithMenu owns an expanded flag that its own click, the
 * menu's dismiss request and the closer lambda given to menuContent all write to.
 */
package so.rework.app.ui.components.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Filled button; the hand cursor shows only while it is enabled.
 */
@Composable
fun OxButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(containerColor = RendaVanTheme.colorScheme.primaryHighlight),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier.handCursor(enabled),
    enabled = enabled,
    shape = shape,
    colors = colors,
    contentPadding = contentPadding,
    content = content,
)

/**
 * Outlined button; minWidth replaces the material minimum width.
 */
@Composable
fun OxOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minWidth: Dp = ButtonDefaults.MinWidth,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = RendaVanTheme.colorScheme.outlinedButtonContainer,
        contentColor = RendaVanTheme.colorScheme.primaryText,
        disabledContainerColor = RendaVanTheme.colorScheme.outlinedButtonDisabledContainer,
        disabledContentColor = RendaVanTheme.colorScheme.outlinedButtonDisabledContent,
    ),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier.defaultMinSize(minWidth = minWidth).handCursor(enabled),
    enabled = enabled,
    shape = shape,
    colors = colors,
    border = BorderStroke(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder),
    contentPadding = contentPadding,
    content = content,
)

/**
 * Filled button with a text label. It takes OxButton's shape, primary-highlight colours and
 * padding, and callers cannot change them here.
 */
@Composable
fun OxPrimaryButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = OxButton(onClick = onClick, modifier = modifier, enabled = enabled) {
    // maxLines = 1 keeps a long label from adding lines and growing the button's height.
    Text(text, style = RendaVanTheme.typography.labelLarge, maxLines = 1)
}

/**
 * Outlined text button. Its shape is fixed, and callers may swap only the border and colours. The
 * default text-button colours leave the container transparent. Unlike OxOutlinedButton, it has no
 * minWidth parameter.
 */
@Composable
fun OxSecondaryButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    borderStroke: BorderStroke = BorderStroke(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder),
    colors: ButtonColors = ButtonDefaults.textButtonColors(contentColor = RendaVanTheme.colorScheme.primaryText),
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier.handCursor(enabled),
    enabled = enabled,
    shape = RoundedCornerShape(8.dp),
    colors = colors,
    border = borderStroke,
) {
    Text(text, style = RendaVanTheme.typography.labelLarge, maxLines = 1)
}

/**
 * Icon button. isVisible = false keeps its place but draws nothing and takes no clicks.
 */
@Composable
fun OxIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isVisible: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    content: @Composable () -> Unit,
) {
    // A hidden button becomes an empty Box with the same modifier. It keeps only the size that the
    // modifier itself sets, and it has no click handler, so clicks do nothing.
    if (!isVisible) {
        Box(modifier)
        return
    }
    IconButton(onClick = onClick, modifier = modifier.handCursor(enabled), enabled = enabled, colors = colors, content = content)
}

/**
 * Icon button that opens a menu below itself; menuContent gets a lambda that closes the menu.
 */
@Composable
fun OxIconButtonWithMenu(
    contentDescription: String,
    icon: Painter,
    enabled: Boolean = true,
    selected: Boolean = false,
    menuEnabled: Boolean = true,
    showDropdownIcon: Boolean = true,
    menuContent: @Composable (dismiss: () -> Unit) -> Unit,
) {
    // Remembered per call site, so the menu stays open across recompositions. It goes back to
    // closed if the button leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // When menuEnabled is false, a click does nothing, yet the button still looks enabled;
        // only enabled controls the disabled look and the cursor. An unselected button uses the
        // background colour at zero alpha, which makes the container transparent.
        IconButton(
            onClick = { if (menuEnabled) expanded = true },
            modifier = Modifier.handCursor(enabled),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (selected) RendaVanTheme.colorScheme.listItemSelected else RendaVanTheme.colorScheme.mainContentsBackground.copy(alpha = 0f),
                contentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent,
            ),
        ) {
            // The 24dp icon and the optional 16dp drop-down arrow sit side by side in one row,
            // centred vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription, Modifier.size(24.dp))
                if (showDropdownIcon) Icon(Icons.Default.ArrowDropDown, null, Modifier.size(16.dp))
            }
        }
        // The menu is a sibling of the button inside the same Box, so it is placed relative to the
        // button. A dismiss request sets expanded back to false.
        OxDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // menuContent receives a lambda that sets expanded to false, so its items can close
            // the menu after they act.
            menuContent { expanded = false }
        }
    }
}

/**
 * A disabled button keeps the default cursor. The default of true lets other code in the module
 * add the hand cursor with no condition.
 */
internal fun Modifier.handCursor(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this
