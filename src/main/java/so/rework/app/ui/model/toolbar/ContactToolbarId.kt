/*
 * Declares the contact toolbar's entries. Each one ties an optional drawable and an optional label
 * to an IconColor and a ContactToolbarFlags value. toolbarName resolves the label as text during
 * composition, and ContactToolbarViewData builds its preset menus from these entries.
 */
package so.rework.app.ui.model.toolbar

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.empty_trash
import app.rendavan.desktop.desktop.generated.resources.menu_recover_contact
import app.rendavan.desktop.desktop.generated.resources.menu_sync
import app.rendavan.desktop.desktop.generated.resources.new_contact
import app.rendavan.desktop.desktop.generated.resources.other
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import app.rendavan.desktop.desktop.generated.resources.toolbar_more_h
import app.rendavan.desktop.desktop.generated.resources.toolbar_recover
import app.rendavan.desktop.desktop.generated.resources.toolbar_refresh
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

enum class ContactToolbarId(
    val icon: DrawableResource?,
    val iconName: StringResource?,
    val color: IconColor,
    val flags: ContactToolbarFlags?
) {
    /**
     * New has a label but no drawable, and it is the only entry coloured Primary.
     */
    New(
        icon = null,
        iconName = Res.string.new_contact,
        color = IconColor.Primary,
        flags = ContactToolbarFlags.NewAction
    ),
    /**
     * Restore, Delete, More, EmptyTrash and SyncNow all carry UpdateAction, so any code that
     * branches on flags treats all five alike.
     */
    Restore(
        icon = Res.drawable.toolbar_recover,
        iconName = Res.string.menu_recover_contact,
        color = IconColor.Normal,
        flags = ContactToolbarFlags.UpdateAction
    ),
    Delete(
        icon = Res.drawable.toolbar_delete,
        iconName = Res.string.delete,
        color = IconColor.Normal,
        flags = ContactToolbarFlags.UpdateAction
    ),
    More(
        icon = Res.drawable.toolbar_more_h,
        iconName = Res.string.other,
        color = IconColor.Normal,
        flags = ContactToolbarFlags.UpdateAction
    ),
    /**
     * EmptyTrash reuses the toolbar_delete drawable, so it shares its icon with Delete and differs
     * from it only by label.
     */
    EmptyTrash(
        icon = Res.drawable.toolbar_delete,
        iconName = Res.string.empty_trash,
        color = IconColor.Normal,
        flags = ContactToolbarFlags.UpdateAction
    ),
    SyncNow(
        icon = Res.drawable.toolbar_refresh,
        iconName = Res.string.menu_sync,
        color = IconColor.Normal,
        flags = ContactToolbarFlags.UpdateAction
    ),
    /**
     * Divider is the only entry with neither a drawable nor a label, so its toolbarName is an
     * empty string.
     */
    Divider(
        icon = null,
        iconName = null,
        color = IconColor.Divider,
        flags = ContactToolbarFlags.None,
    );

    /**
     * This can be read only inside a composable, because stringResource needs composition. The
     * null check skips that call for Divider.
     */
    val toolbarName: String
        @Composable
        get() {
            if (iconName == null) return ""; return stringResource(iconName)
        }
}
