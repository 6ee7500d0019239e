/*
 * Builds the app's dialogs on top of material's BasicAlertDialog and draws a looping two-ring
 * progress indicator. OxBasicAlertDialog bounds the width with dialogMinWidth and dialogMaxWidth
 * and turns its nullable texts into buttons, title and icon. It hands these to AlertDialogContent,
 * which stacks them in a padded column on a Surface. Closing by Escape or an outside click goes
 * through onCloseRequest, while each button calls its own callback. OxDualRingIndicator stands
 * apart from the dialogs: it animates by redrawing its Canvas with an angle from an infinite
 * transition.
 */
package so.rework.app.ui.components.dialogs

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Width limits applied through sizeIn to every OxBasicAlertDialog; the content decides the width
 * between them.
 */
val dialogMinWidth: Dp = 280.dp
val dialogMaxWidth: Dp = 560.dp

/**
 * Dialog body: the optional icon, the title, the content and the button row, top to bottom, on a
 * surface of the given shape and colour.
 */
@Composable
fun AlertDialogContent(
    buttons: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(24.dp),
    shape: Shape = RendaVanTheme.shapes.alertDialogShape,
    containerColor: Color = RendaVanTheme.colorScheme.dialogBackground,
    tonalElevation: Dp = 0.dp,
    icon: (@Composable () -> Unit)?,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
) = Surface(modifier = modifier, shape = shape, color = containerColor, tonalElevation = tonalElevation) {
    // spacedBy puts 16 dp between the stacked parts, inside contentPadding.
    Column(Modifier.padding(contentPadding), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (icon != null) {
            // A full-width row that centres the icon, while title, content and buttons keep their
            // own alignment.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { icon() }
        }
        title()
        // With weight and fill = false, icon, title and buttons are measured first and the content
        // gets at most the height left. Long text therefore shrinks instead of pushing the buttons
        // out, while short text keeps its own height.
        Column(Modifier.weight(1f, fill = false)) { content() }
        buttons()
    }
}

/**
 * The dialog every Ox dialog is drawn with. A button shows only when its text is not null; the
 * natural button stands apart at the start of the row. onCloseRequest runs on Escape or a click
 * outside, as the properties allow. With focusPrimaryButton the confirm button takes the focus, so
 * Enter presses it.
 */
@Composable
fun OxBasicAlertDialog(
    modifier: Modifier = Modifier,
    confirmText: String? = null,
    onConfirmRequest: () -> Unit = {},
    dismissText: String? = null,
    onDismissRequest: () -> Unit = {},
    naturalText: String? = null,
    onNaturalRequest: (() -> Unit)? = null,
    icon: Painter? = null,
    title: String? = null,
    shape: Shape? = RendaVanTheme.shapes.alertDialogShape,
    containerColor: Color = RendaVanTheme.colorScheme.dialogBackground,
    iconContentColor: Color = RendaVanTheme.colorScheme.dialogIconTint,
    tonalElevation: Dp = 0.dp,
    properties: DialogProperties? = DialogProperties(),
    focusPrimaryButton: Boolean = true,
    onCloseRequest: () -> Unit = onDismissRequest,
    text: (@Composable () -> Unit)? = null,
) = BasicAlertDialog(
    onDismissRequest = onCloseRequest,
    modifier = modifier.sizeIn(minWidth = dialogMinWidth, maxWidth = dialogMaxWidth),
    properties = properties ?: DialogProperties(),
) {
    // Remembered so the same requester stays attached to the confirm button across recompositions.
    val confirmFocus = remember { FocusRequester() }
    AlertDialogContent(
        buttons = {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (naturalText != null) {
                    // With naturalText but no onNaturalRequest, the button shows and a click does
                    // nothing.
                    TextButton(onClick = { onNaturalRequest?.invoke() }) {
                        Text(naturalText, style = RendaVanTheme.typography.labelLarge, color = RendaVanTheme.colorScheme.secondaryText)
                    }
                }
                // Takes all free width, pushing dismiss and confirm to the end of the row whether
                // or not the natural button is there.
                Spacer(Modifier.weight(1f))
                if (dismissText != null) {
                    // The dismiss button calls onDismissRequest directly. Only Escape and outside
                    // clicks go through onCloseRequest, which defaults to the same callback.
                    TextButton(onClick = onDismissRequest) {
                        Text(dismissText, style = RendaVanTheme.typography.labelLarge, color = RendaVanTheme.colorScheme.secondaryText)
                    }
                }
                if (confirmText != null) {
                    // The requester is attached here so the effect below can move focus onto this
                    // button.
                    TextButton(onClick = onConfirmRequest, modifier = Modifier.focusRequester(confirmFocus)) {
                        Text(confirmText, style = RendaVanTheme.typography.dialogPositiveText, color = RendaVanTheme.colorScheme.primaryHighlight)
                    }
                    if (focusPrimaryButton) {
                        // Keyed on Unit, so focus is requested once when the confirm button enters
                        // the composition, not on each recomposition. A failure of requestFocus is
                        // caught and dropped, and the dialog stays open without the focus moved.
                        LaunchedEffect(Unit) { runCatching { confirmFocus.requestFocus() } }
                    }
                }
            }
        },
        shape = shape ?: RendaVanTheme.shapes.alertDialogShape,
        containerColor = containerColor,
        tonalElevation = tonalElevation,
        icon = icon?.let { { Icon(it, contentDescription = null, tint = iconContentColor, modifier = Modifier.size(32.dp)) } },
        title = { if (title != null) Text(title, style = RendaVanTheme.typography.alertDialogTitle, color = RendaVanTheme.colorScheme.primaryText) },
        content = { text?.invoke() },
    )
}

/**
 * Two arcs turning the opposite way round one centre, the inner one at half the size.
 */
@Composable
fun OxDualRingIndicator(
    size: Dp,
    strokeWidth: Dp,
    modifier: Modifier = Modifier,
    color: Color = RendaVanTheme.colorScheme.primaryHighlight,
) {
    val transition = rememberInfiniteTransition()
    // One full turn every 1200 ms at constant speed. Restart jumps from 360 back to 0, which draws
    // the same, so the spin shows no jump.
    val angle = transition.animateFloat(0f, 360f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart))
    Canvas(modifier.size(size)) {
        // Round caps soften both ends of each arc.
        val stroke = Stroke(strokeWidth.toPx(), cap = StrokeCap.Round)
        // A stroke is centred on the arc's path, so the outer arc is inset by half the stroke
        // width and shrunk by a whole one to stay inside the canvas. Example: a 40 px canvas with
        // a 4 px stroke gives an arc box at (2, 2) of 36 by 36, painting from 0 to 40.
        val inset = stroke.width / 2
        // Sweeps 270 degrees from the animated start, leaving a 90 degree gap that makes the
        // turning visible.
        drawArc(color, angle.value, 270f, false, topLeft = Offset(inset, inset),
            size = Size(this.size.width - stroke.width, this.size.height - stroke.width), style = stroke)
        // A quarter of the width is the offset that centres a half-size box. With the same 40 px
        // canvas and 4 px stroke, inner is 10 and the box sits at (12, 12), 16 by 16, so the ring
        // paints from 10 to 30.
        val inner = this.size.width / 4
        // The negated angle turns this arc the other way; it is drawn at half alpha.
        drawArc(color.copy(alpha = 0.5f), -angle.value, 270f, false, topLeft = Offset(inner + inset, inner + inset),
            size = Size(this.size.width / 2 - stroke.width, this.size.height / 2 - stroke.width), style = stroke)
    }
}
