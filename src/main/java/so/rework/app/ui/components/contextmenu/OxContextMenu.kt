/*
 * Renders right-click context menus as Compose popups with nested sub-menus. OxContextMenu stores
 * the pointer position of a secondary-button press in state. While that position is set, the
 * entries are built and OxShowPopup places a focusable popup there, and dismissing the popup
 * clears the position. MenuColumn draws each entry as a row, a divider or a sub-menu opener, keeps
 * at most one open sub-menu per column, and nests itself in a non-focusable popup offset to the
 * right of the opening row. Text entries at any depth dismiss the whole menu through the same
 * onDismiss passed down the nesting.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material3.Icon
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The entries of a context menu: a text that runs onClick, a separator line, or a text with an
 * icon that opens the sub-menu subItems.
 */
sealed interface OxContextMenuElement {
    /**
     * onClick runs only after the menu has been dismissed.
     */
    class ContextTextEntry(val text: String, val onClick: () -> Unit) : OxContextMenuElement

    /**
     * List entries are plain classes compared by identity; MenuColumn uses === to tell which one
     * is open.
     */
    class ContextListEntry(
        val text: String,
        val icon: @Composable () -> Unit,
        val subItems: List<OxContextMenuElement>,
    ) : OxContextMenuElement

    /**
     * A single shared object, so the when in MenuColumn matches it directly, without an is check.
     */
    data object ContextSeparator : OxContextMenuElement
}

/** Icon of the "move to" entries. */
val Icons.Filled.MailMoveTo: ImageVector get() = Icons.Filled.MoveToInbox

/**
 * Shows the entries contextMenu gives at the pointer when content is right-clicked. The entries
 * are built when the menu opens; with none, nothing opens.
 */
@Composable
fun OxContextMenu(
    modifier: Modifier = Modifier,
    contextMenu: @Composable () -> List<OxContextMenuElement>,
    content: @Composable () -> Unit,
) {
    // Null while closed; otherwise the press position relative to this Box, which is also the
    // origin the popup is offset from.
    var position by remember { mutableStateOf<Offset?>(null) }
    Box(
        modifier.onPointerEvent(PointerEventType.Press) { event ->
            if (event.buttons.isSecondaryPressed) {
                // Only the first change's position is used, and all changes are consumed so
                // handlers below do not also act on the right-click.
                position = event.changes.first().position
                event.changes.forEach { it.consume() }
            }
        }
    ) {
        content()
        position?.let {
            // Entries are built only while the menu is open, and contextMenu runs again on each
            // recomposition of the open menu.
            val items = contextMenu()
            // State must not be written during composition, so an empty list clears the position
            // in a SideEffect; the next right-click can then open the menu again.
            if (items.isEmpty()) SideEffect { position = null }
            else OxShowPopup(it.x.toInt(), it.y.toInt(), menuItems = items, onDismiss = { position = null })
        }
    }
}

/**
 * A popup menu at (x, y) of the parent. Choosing a text entry closes the menu, then runs its
 * action; pointing at a list entry opens its sub-menu beside it.
 */
@Composable
fun OxShowPopup(x: Int, y: Int, menuItems: List<OxContextMenuElement>, onDismiss: () -> Unit) =
    OxShowPopup(x, y, true, onDismiss) {
        // The top-level menu is focusable, so Escape or an outside click calls onDismiss.
        MenuColumn(menuItems, onDismiss)
    }

/**
 * A popup at (x, y) of the parent holding content; focusable popups close on Escape and outside
 * clicks.
 */
@Composable
fun OxShowPopup(x: Int, y: Int, focusable: Boolean, onDismissRequest: () -> Unit, content: @Composable () -> Unit) =
    Popup(
        offset = IntOffset(x, y),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = focusable),
    ) {
        // The main menu and each sub-menu share this background and this bordered 8.dp shape.
        Box(
            Modifier
                .background(RendaVanTheme.colorScheme.dialogBackground, RoundedCornerShape(8.dp))
                .border(1.dp, RendaVanTheme.colorScheme.contextMenuDivider, RoundedCornerShape(8.dp))
                .padding(vertical = 4.dp)
        ) { content() }
    }

@Composable
private fun MenuColumn(items: List<OxContextMenuElement>, onDismiss: () -> Unit) {
    // Only one sub-menu per column is open at a time; hovering a text entry closes it.
    var openList by remember { mutableStateOf<OxContextMenuElement.ContextListEntry?>(null) }
    // IntrinsicSize.Max gives every row the width of the widest entry, with a minimum of 160.dp.
    Column(Modifier.width(IntrinsicSize.Max).widthIn(min = 160.dp)) {
        // Each element becomes one row. Text rows dismiss the top-level menu before running their
        // action, because onDismiss is passed unchanged into every sub-menu.
        items.forEach { item ->
            when (item) {
                is OxContextMenuElement.ContextTextEntry -> MenuRow(onClick = {
                    onDismiss()
                    item.onClick()
                }, onHover = { openList = null }) {
                    Text(item.text, style = RendaVanTheme.typography.bodyMedium, color = RendaVanTheme.colorScheme.primaryText)
                }

                is OxContextMenuElement.ContextListEntry -> {
                    // The measured row width, 0 until the first layout, is the sub-menu's x
                    // offset, so the sub-menu opens just right of the row.
                    var width by remember { mutableStateOf(0) }
                    Box(Modifier.onGloballyPositioned { width = it.size.width }) {
                        // Clicking and hovering both open this entry's sub-menu.
                        MenuRow(onClick = { openList = item }, onHover = { openList = item }) {
                            Box(Modifier.size(16.dp)) { item.icon() }
                            Text(item.text, Modifier.weight(1f), style = RendaVanTheme.typography.bodyMedium, color = RendaVanTheme.colorScheme.primaryText)
                            Icon(painterResource(Res.drawable.chevron_right), null, Modifier.size(16.dp))
                        }
                        // The identity check means only the entry object that was opened shows its
                        // popup, even if another entry has the same text.
                        if (openList === item) {
                            // Not focusable, so it does not take focus from the parent popup; its
                            // dismiss request closes only this sub-menu.
                            OxShowPopup(width, 0, false, { openList = null }) {
                                MenuColumn(item.subItems, onDismiss)
                            }
                        }
                    }
                }

                // Separators have no click or hover handling, so they leave an open sub-menu as it
                // is.
                OxContextMenuElement.ContextSeparator ->
                    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = RendaVanTheme.colorScheme.contextMenuDivider)
            }
        }
    }
}

@Composable
private fun MenuRow(onClick: () -> Unit, onHover: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The effect enters composition when hovering starts and leaves when it ends, so onHover runs
    // once per hover and not on every recomposition.
    if (hovered) LaunchedEffect(Unit) { onHover() }
    // One interaction source feeds both hoverable and clickable, and indication is off, so the
    // background color is the only hover feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .background(if (hovered) RendaVanTheme.colorScheme.listItemSelected else RendaVanTheme.colorScheme.dialogBackground)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
