/*
 * Maps each toolbar tint category to a colour from the current RendaVanTheme colour scheme,
 * resolved during composition.
 */
package so.rework.app.ui.model.toolbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import so.rework.app.ui.theme.RendaVanTheme

enum class IconColor {
    Primary,
    Secondary,
    Normal,
    Divider;


    @Composable
    fun toColor(): Color = when (this) {
        // Primary reuses the window title background colour instead of a toolbar tint.
        Primary -> RendaVanTheme.colorScheme.decorateWindowTitleBackground
        Secondary -> RendaVanTheme.colorScheme.toolbarSecondaryIconTint
        Normal -> RendaVanTheme.colorScheme.toolbarIconTint
        Divider -> RendaVanTheme.colorScheme.toolbarDivider
    }
}
