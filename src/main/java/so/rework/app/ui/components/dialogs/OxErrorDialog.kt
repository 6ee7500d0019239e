package so.rework.app.ui.components.dialogs

import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.error
import app.rendavan.desktop.desktop.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import so.rework.app.data.manager.AppError
import so.rework.app.ui.theme.RendaVanTheme

/**
 * An error's title and message under the error icon, with one OK button; closing the dialog
 * counts as OK.
 */
@Composable
fun OxErrorDialog(error: AppError, onOk: () -> Unit) = OxAlertDialog(
    icon = Res.drawable.error,
    iconContentColor = RendaVanTheme.colorScheme.dialogErrorIconTint,
    title = error.title?.toValue()?.takeIf { it.isNotEmpty() },
    text = error.message.toValue(),
    confirmText = stringResource(Res.string.ok),
    onConfirmRequest = onOk,
    onDismissRequest = onOk,
)
