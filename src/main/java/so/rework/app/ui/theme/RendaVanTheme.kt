package so.rework.app.ui.theme

import androidx.compose.runtime.Composable
import so.rework.app.ui.theme.colors.ExtendedColors

/**
 * Each getter reads a composition local, so it works only inside a composable.
 */
object RendaVanTheme {
    val colorScheme: ExtendedColors
        @Composable
        get() = LocalRendaVanColors.current

    val shapes: RendaVanShapes
        @Composable
        get() = LocalRendaVanShapes.current

    val padding: RendaVanPaddings
        @Composable
        get() = LocalRendaVanPaddings.current

    val typography: RendaVanTypography
        @Composable
        get() = LocalRendaVanTypography.current
}
