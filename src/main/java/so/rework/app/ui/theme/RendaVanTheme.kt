/*
 * Gives composables access to the app's colors, shapes, paddings and typography through
 * composition locals. RendaVanTheme nests the providers in a fixed order: the system-theme wrapper
 * first, then the colors, shapes and paddings, then typography. It then hands the provided colors
 * to MaterialTheme, so Material3 components and the custom accessors agree. Most of these locals
 * have defaults that throw, so content must run inside RendaVanTheme before it reads any
 * RendaVanTheme property.
 */
package so.rework.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import so.rework.app.ui.dropdrop.DragChipState
import so.rework.app.ui.dropdrop.DragState
import so.rework.app.ui.theme.colors.ExtendedColors
import so.rework.app.ui.theme.colors.ExtendedLightColors
import so.rework.app.ui.utils.ProvideSystemTheme

/**
 * Each accessor is a composable getter that returns the nearest provided value. A read outside
 * RendaVanTheme hits the local's error default and throws.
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
/**
 * Unlike the theme locals, these two have working defaults, so readers with no provider above them
 * get a DragChipState or DragState built by the lambda instead of failing.
 */
val LocalChipDragState = staticCompositionLocalOf { DragChipState() }
val LocalDragState = staticCompositionLocalOf { DragState() }
/**
 * The private locals can only be set through ProvideRendaVanThemes and RendaVanTheme in this file.
 * The font family local is public because callers must provide it themselves.
 */
private val LocalRendaVanColors = staticCompositionLocalOf<ExtendedColors> {
    error("No RendaVanColorPalette provided")
}
private val LocalRendaVanShapes = staticCompositionLocalOf<RendaVanShapes> {
    error("No RendaVanShape provided")
}
private val LocalRendaVanPaddings = staticCompositionLocalOf<RendaVanPaddings> {
    error("No RendaVanPadding provided")
}
val LocalRendaVanFontFamily = staticCompositionLocalOf<FontFamily> {
    error("No RendaVanFontFamily provided")
}
private val LocalRendaVanTypography = staticCompositionLocalOf<RendaVanTypography> {
    error("No RendaVanTypography provided")
}

@Composable
fun RendaVanThemePreview(content: @Composable () -> Unit) {
    // RendaVanTheme never provides the font family itself, so this wrapper supplies
    // appFontFamily; outside previews, callers must provide LocalRendaVanFontFamily above the
    // theme.
    CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
        RendaVanTheme(
            content = content,
        )
    }
}

/**
 * The colors are always ExtendedLightColors here. Shapes and paddings are built with their default
 * constructors on each composition of this function.
 */
@Composable
fun RendaVanTheme(
    content: @Composable () -> Unit,
) {
    ProvideSystemTheme {
        ProvideRendaVanThemes(
            colors = ExtendedLightColors,
            shape = RendaVanShapes(),
            padding = RendaVanPaddings(),
        ) {
            // Typography goes in a nested provider inside the colors, shapes and paddings, so
            // content sees all four together.
            CompositionLocalProvider(
                LocalRendaVanTypography provides RendaVanTypography,
            ) {
                // Read inside ProvideRendaVanThemes, so this resolves to ExtendedLightColors;
                // read outside it, the lookup throws.
                val colors = LocalRendaVanColors.current
                // The colorScheme is derived from the extended colors, so Material3 components use
                // the same palette as RendaVanTheme.colorScheme.
                MaterialTheme(
                    colorScheme = colors.systemColorScheme(),
                    typography = appTypography(),
                    content = content,
                )
            }
        }
    }
}

/**
 * A single provider call sets the colors, shapes and paddings together, so content never sees one
 * of them without the others.
 */
@Composable
private fun ProvideRendaVanThemes(
    colors: ExtendedColors,
    shape: RendaVanShapes,
    padding: RendaVanPaddings,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalRendaVanColors provides colors,
        LocalRendaVanShapes provides shape,
        LocalRendaVanPaddings provides padding,
        content = content
    )
}
