/*
 * Renders alert dialogs in two layers: the first overload turns a DialogInfo model into plain
 * arguments, and the second converts those into painters and composable slots for
 * OxBasicAlertDialog. String resources are resolved inside composition. The icon tint falls back
 * to the theme tint when the model gives none. Extra content from the model and from the caller is
 * merged into one slot.
 */
package so.rework.app.ui.components.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ok
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.theme.RendaVanTheme

/**
 * A null positive or negative resource passes null, which overrides the default OK label in the
 * second overload. The model's additionalView runs before the caller's content and receives
 * onConfirmRequest, so it can confirm the dialog itself.
 */
@Composable
fun OxAlertDialog(
    dialog: DialogInfo,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit = {},
    onConfirmRequest: () -> Unit = {},
    additionContent: (@Composable ColumnScope.() -> Unit)? = null,
) = OxAlertDialog(
    modifier = modifier,
    icon = dialog.icon?.icon,
    iconContentColor = dialog.icon?.tintColor ?: RendaVanTheme.colorScheme.dialogIconTint,
    confirmText = dialog.positive?.let { stringResource(it) },
    onConfirmRequest = onConfirmRequest,
    dismissText = dialog.negative?.let { stringResource(it) },
    onDismissRequest = onDismissRequest,
    title = dialog.title?.toValue(),
    text = dialog.text?.toValue(),
    focusPrimaryButton = dialog.focusPrimaryButton,
    additionContent = {
        dialog.additionalView?.view(onConfirmRequest)
        additionContent?.invoke(this)
    }
)

/**
 * Only confirmText has a default, the localized OK, while the dismiss and natural labels start as
 * null.
 */
@Composable
fun OxAlertDialog(
    modifier: Modifier = Modifier,
    confirmText: String? = stringResource(Res.string.ok),
    onConfirmRequest: () -> Unit,
    dismissText: String? = null,
    onDismissRequest: () -> Unit,
    naturalText: String? = null,
    onNaturalRequest: (() -> Unit)? = null,
    icon: DrawableResource? = null,
    title: String? = null,
    text: String? = null,
    shape: Shape? = RendaVanTheme.shapes.alertDialogShape,
    containerColor: Color = RendaVanTheme.colorScheme.dialogBackground,
    iconContentColor: Color = RendaVanTheme.colorScheme.dialogIconTint,
    tonalElevation: Dp = 0.dp,
    properties: DialogProperties? = DialogProperties(),
    focusPrimaryButton: Boolean = true,
    additionContent: (@Composable ColumnScope.() -> Unit)? = null,
) = OxBasicAlertDialog(
    modifier = modifier,
    confirmText = confirmText,
    onConfirmRequest = onConfirmRequest,
    dismissText = dismissText,
    onDismissRequest = onDismissRequest,
    naturalText = naturalText,
    onNaturalRequest = onNaturalRequest,
    icon = icon?.let { painterResource(it) },
    title = title,
    text = text?.let {
        {
            // Extra content sits inside the text slot, so it is dropped whenever text is null,
            // even if additionContent is set.
            Column {
                // An empty string still builds the Column but skips the Text, so a dialog can show
                // only its extra content.
                if (it.isNotEmpty()) {
                    Text(it, style = RendaVanTheme.typography.alertDialogText)
                }
                // Invoked with the Column as receiver, so the extra content stacks below the text.
                additionContent?.invoke(this)
            }
        }
    },
    shape = shape,
    containerColor = containerColor,
    iconContentColor = iconContentColor,
    tonalElevation = tonalElevation,
    properties = properties,
    focusPrimaryButton = focusPrimaryButton,
    // Closing the dialog itself behaves like the dismiss button
    onCloseRequest = onDismissRequest,
)
