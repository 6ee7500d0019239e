/*
 * Defines the program's shapes, paddings and window sizes, its font family made from three weights
 * of the bundled font, and text styles that read that family from LocalRendaVanFontFamily.
 * RendaVanTypography builds a new TextStyle on every read through style, which sets line height to
 * 1.4 times the font size. appTypography keeps Material 3's default sizes and weights and swaps in
 * only the family. Both need LocalRendaVanFontFamily provided above them, as AppWindow and
 * OxDialogWindow do around their content.
 */
package so.rework.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rendavan.desktop.desktop.generated.resources.PretendardGOV_Bold
import app.rendavan.desktop.desktop.generated.resources.PretendardGOV_Medium
import app.rendavan.desktop.desktop.generated.resources.PretendardGOV_Regular
import app.rendavan.desktop.desktop.generated.resources.Res
import java.awt.Dimension
import org.jetbrains.compose.resources.Font

/**
 * Corner radii run from 4 dp to 16 dp; alertDialogShape matches large in value but is a separate
 * entry, so either can change alone.
 */
data class RendaVanShapes(
    val extraSmall: Shape = RoundedCornerShape(4.dp),
    val small: Shape = RoundedCornerShape(6.dp),
    val large: Shape = RoundedCornerShape(12.dp),
    val extraLarge: Shape = RoundedCornerShape(16.dp),
    val alertDialogShape: Shape = RoundedCornerShape(12.dp),
)

/**
 * Spacing steps of 4, 8 and 16 dp, each double the one before.
 */
data class RendaVanPaddings(
    val small: androidx.compose.ui.unit.Dp = 4.dp,
    val medium: androidx.compose.ui.unit.Dp = 8.dp,
    val large: androidx.compose.ui.unit.Dp = 16.dp,
)

/**
 * A composable getter, because Font from compose resources loads the font inside composition. Each
 * read builds a new FontFamily, so windows read it once and provide it through
 * LocalRendaVanFontFamily.
 */
val appFontFamily: FontFamily
    @Composable
    get() = FontFamily(
        Font(Res.font.PretendardGOV_Regular, FontWeight.Normal),
        Font(Res.font.PretendardGOV_Medium, FontWeight.Medium),
        Font(Res.font.PretendardGOV_Bold, FontWeight.Bold),
    )

/**
 * Line height is 1.4 times the size, so 13 sp text gets 18.2 sp lines. weight defaults to Normal,
 * so bodyMedium, labelSmall, alertDialogText and settingSummary come out regular.
 */
private fun style(size: TextUnit, weight: FontWeight = FontWeight.Normal, family: FontFamily) =
    TextStyle(fontFamily = family, fontSize = size, fontWeight = weight, lineHeight = size * 1.4f)

/**
 * Text styles in the app's font, read from LocalRendaVanFontFamily.
 */
object RendaVanTypography {
    // Each getter is composable because it reads LocalRendaVanFontFamily.current, and it returns a
    // fresh TextStyle on every read rather than a cached one.
    val displaySmall: TextStyle @Composable get() = style(28.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val headlineSmall: TextStyle @Composable get() = style(22.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val titleLarge: TextStyle @Composable get() = style(18.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val titleMedium: TextStyle @Composable get() = style(15.sp, FontWeight.Medium, LocalRendaVanFontFamily.current)
    val titleSmall: TextStyle @Composable get() = style(13.sp, FontWeight.Medium, LocalRendaVanFontFamily.current)
    val bodyMedium: TextStyle @Composable get() = style(13.sp, family = LocalRendaVanFontFamily.current)
    val labelLarge: TextStyle @Composable get() = style(13.sp, FontWeight.Medium, LocalRendaVanFontFamily.current)
    val labelMedium: TextStyle @Composable get() = style(12.sp, FontWeight.Medium, LocalRendaVanFontFamily.current)
    val labelSmall: TextStyle @Composable get() = style(11.sp, family = LocalRendaVanFontFamily.current)
    val alertDialogTitle: TextStyle @Composable get() = style(16.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val alertDialogText: TextStyle @Composable get() = style(13.sp, family = LocalRendaVanFontFamily.current)
    val dialogPositiveText: TextStyle @Composable get() = style(13.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val settingSection: TextStyle @Composable get() = style(15.sp, FontWeight.Bold, LocalRendaVanFontFamily.current)
    val settingItem: TextStyle @Composable get() = style(13.sp, FontWeight.Medium, LocalRendaVanFontFamily.current)
    val settingSummary: TextStyle @Composable get() = style(12.sp, family = LocalRendaVanFontFamily.current)
}

/**
 * Starts from Material 3's default Typography and copies each listed style with only fontFamily
 * replaced. Styles left out of the new Typography, such as displayLarge or headlineMedium, take
 * the constructor's defaults and not the app family.
 */
@Composable
fun appTypography(): Typography = Typography().let { t ->
    val family = LocalRendaVanFontFamily.current
    Typography(
        displaySmall = t.displaySmall.copy(fontFamily = family),
        headlineSmall = t.headlineSmall.copy(fontFamily = family),
        titleLarge = t.titleLarge.copy(fontFamily = family),
        titleMedium = t.titleMedium.copy(fontFamily = family),
        titleSmall = t.titleSmall.copy(fontFamily = family),
        bodyLarge = t.bodyLarge.copy(fontFamily = family),
        bodyMedium = t.bodyMedium.copy(fontFamily = family),
        bodySmall = t.bodySmall.copy(fontFamily = family),
        labelLarge = t.labelLarge.copy(fontFamily = family),
        labelMedium = t.labelMedium.copy(fontFamily = family),
        labelSmall = t.labelSmall.copy(fontFamily = family),
    )
}

/**
 * Window sizes read by the windows and the mail pane's split layouts. Dimension entries are AWT
 * sizes; the other entries are in dp.
 */
data class RendaVanWindowSizes(
    val minimumWindow: Dimension,
    val minimumProfileWindow: Dimension,
    val defaultProfileWindow: DpSize,
    val minimumHomeWindow: Dimension,
    val defaultHomeWindow: DpSize,
    val sidebarThreshold: Dimension,
    val defaultWindow: DpSize,
    val detailWidth: androidx.compose.ui.unit.Dp,
    val appIconsHeight: androidx.compose.ui.unit.Dp,
    val sidebarExtendedWidth: androidx.compose.ui.unit.Dp,
    val mailListWidth: androidx.compose.ui.unit.Dp,
    val sidebarCollapsedWidth: androidx.compose.ui.unit.Dp,
    val methodSelectionWidth: androidx.compose.ui.unit.Dp,
    val authorizeDialog: Dimension,
    val createAuthorizeRuleDialogSize: DpSize,
    val createNoneAuthorizeRuleDialog: Dimension,
    val createAuthorizeRuleDialogSizeWithHeaders: DpSize,
    val createExternalAuthorizeRuleDialog: Dimension,
    val createExternalAuthorizeRuleDialogSizeWithHeaders: DpSize,
    val createNoneEditAuthorizeRuleDialog: Dimension,
    val createNoneEditAuthorizeRuleDialogSize: DpSize,
    val createNoneEditAuthorizeRuleDialogWithHeaders: Dimension,
    val createNoneEditAuthorizeRuleDialogSizeWithHeaders: DpSize,
    val editExternalAuthorizeRuleDialog: Dimension,
    val editExternalAuthorizeRuleDialogSize: DpSize,
    val createBasicAuthorizeRuleDialog: Dimension,
    val createBasicAuthorizeRuleDialogSize: DpSize,
    val editBasicAuthorizeRuleDialog: Dimension,
    val editBasicAuthorizeRuleDialogSize: DpSize,
    val createCustomAuthorizeRuleDialog: Dimension,
    val createCustomAuthorizeRuleDialogSize: DpSize,
    val editCustomAuthorizeRuleDialog: Dimension,
    val editCustomAuthorizeRuleDialogSize: DpSize,
    val addToRuleDialog: Dimension,
    val addToRuleDialogSize: DpSize,
    val editRuleDialog: Dimension,
    val editRuleDialogSize: DpSize,
    val dashboardHeight: androidx.compose.ui.unit.Dp,
    val emailHeight: androidx.compose.ui.unit.Dp,
    val mailPopup: androidx.compose.ui.unit.Dp,
    val minimumMailComposition: Dimension,
    val minimumMailCompositionWidth: androidx.compose.ui.unit.Dp,
    val minimumAfterCompositionMail: Dimension,
    val minimumAfterCompositionMailWidth: androidx.compose.ui.unit.Dp,
    val powInPopup: DpSize,
    val sendingInPopup: DpSize,
    val powSendingInPopup: DpSize,
    val powInDialog: DpSize,
    val sendingInDialog: DpSize,
    val powSendingInDialog: DpSize,
    val failedInDialog: DpSize,
    val successInDialog: DpSize,
    val accountSetupWindowMinSize: Dimension = Dimension(640, 560),
    val mainWindowMinSize: Dimension = minimumHomeWindow,
    val mainWindowInitSize: DpSize = defaultWindow,
    val mailSplitHorizontalListMinWidth: androidx.compose.ui.unit.Dp = 320.dp,
    val mailSplitHorizontalDetailMinWidth: androidx.compose.ui.unit.Dp = 400.dp,
    val mailSplitVerticalListMinHeight: androidx.compose.ui.unit.Dp = 200.dp,
    val mailSplitVerticalDetailMinHeight: androidx.compose.ui.unit.Dp = 240.dp,
)
