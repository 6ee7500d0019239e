/*
 * Defines the app's fixed window, panel, dialog and popup sizes and two converters between Compose
 * DpSize and AWT Dimension. The sizes are attached to RendaVanTheme as a plain, non-composable
 * extension property, so code outside a composition can read them too. Values meant for AWT window
 * limits are stored as Dimension and values for Compose layout as DpSize, and some entries exist
 * in both forms.
 */
package so.rework.app.ui.theme

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.awt.Dimension

/**
 * The getter builds a new RendaVanWindowSizes object on every read rather than caching one, so
 * callers that need a stable reference should keep it. The object holds only literal values, so
 * each read yields equal contents.
 */
val RendaVanTheme.windowSize: RendaVanWindowSizes
    get() = RendaVanWindowSizes(
        minimumWindow = Dimension(400, 300),
        minimumProfileWindow = Dimension(560, 800),
        defaultProfileWindow = DpSize(560.dp, 800.dp),
        minimumHomeWindow = Dimension(1000, 700),
        defaultHomeWindow = DpSize(1000.dp, 700.dp),
        sidebarThreshold = Dimension(900, 650),
        defaultWindow = DpSize(1400.dp, 800.dp),
        detailWidth = 650.dp,
        appIconsHeight = 240.dp,
        sidebarExtendedWidth = 300.dp,
        mailListWidth = 450.dp,
        sidebarCollapsedWidth = 250.dp,
        methodSelectionWidth = 300.dp,
        authorizeDialog = Dimension(640, 480),
        createAuthorizeRuleDialogSize = DpSize(720.dp, 640.dp),
        createNoneAuthorizeRuleDialog = Dimension(720, 640),
        createAuthorizeRuleDialogSizeWithHeaders = DpSize(880.dp, 720.dp),
        createExternalAuthorizeRuleDialog = Dimension(720, 560),
        createExternalAuthorizeRuleDialogSizeWithHeaders = DpSize(880.dp, 660.dp),
        createNoneEditAuthorizeRuleDialog = Dimension(640, 640),
        createNoneEditAuthorizeRuleDialogSize = DpSize(640.dp, 720.dp),
        createNoneEditAuthorizeRuleDialogWithHeaders = Dimension(640, 800),
        createNoneEditAuthorizeRuleDialogSizeWithHeaders = DpSize(640.dp, 800.dp),
        editExternalAuthorizeRuleDialog = Dimension(640, 634),
        editExternalAuthorizeRuleDialogSize = DpSize(640.dp, 634.dp),
        createBasicAuthorizeRuleDialog = Dimension(480, 480),
        createBasicAuthorizeRuleDialogSize = DpSize(640.dp, 480.dp),
        editBasicAuthorizeRuleDialog = Dimension(640, 615),
        editBasicAuthorizeRuleDialogSize = DpSize(640.dp, 615.dp),
        createCustomAuthorizeRuleDialog = Dimension(640, 600),
        createCustomAuthorizeRuleDialogSize = DpSize(640.dp, 600.dp),
        editCustomAuthorizeRuleDialog = Dimension(600, 243),
        editCustomAuthorizeRuleDialogSize = DpSize(600.dp, 243.dp),
        addToRuleDialog = Dimension(480, 480),
        addToRuleDialogSize = DpSize(480.dp, 480.dp),
        editRuleDialog = Dimension(640, 640),
        editRuleDialogSize = DpSize(640.dp, 720.dp),
        dashboardHeight = 48.dp,
        emailHeight = 200.dp,
        mailPopup = 360.dp,
        minimumMailComposition = Dimension(444, 480),
        minimumMailCompositionWidth = 444.dp,
        minimumAfterCompositionMail = Dimension(320, 480),
        minimumAfterCompositionMailWidth = 320.dp,
        powInPopup = DpSize(480.dp, 460.dp),
        sendingInPopup = DpSize(480.dp, 398.dp),
        powSendingInPopup = DpSize(480.dp, 560.dp),
        powInDialog = DpSize(720.dp, 560.dp),
        sendingInDialog = DpSize(720.dp, 460.dp),
        powSendingInDialog = DpSize(480.dp, 640.dp),
        failedInDialog = DpSize(720.dp, 640.dp),
        successInDialog = DpSize(900.dp, 700.dp)
    )

/**
 * Drops the dp unit without any density scaling and truncates fractional parts with toInt, so
 * DpSize(560.7.dp, 800.dp) becomes Dimension(560, 800).
 */
fun DpSize.toDimension() = Dimension(this.width.value.toInt(), this.height.value.toInt())
/**
 * Uses the pixel counts directly as dp values, so Dimension(400, 300) becomes DpSize(400.dp,
 * 300.dp), and converting back returns the same integers.
 */
fun Dimension.toDpSize() = DpSize(this.width.dp, this.height.dp)
