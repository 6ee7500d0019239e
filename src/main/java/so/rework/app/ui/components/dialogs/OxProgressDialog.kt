/*
 * Shows a progress dialog with a dual-ring spinner above an optional title and message, built on
 * OxBasicAlertDialog. The DialogInfo overload converts the model's title and text with toValue and
 * passes its cancelable and modal flags to the main overload. The main overload passes no confirm
 * text and an empty confirm handler, and sends both dismiss and close requests to onCancel.
 */
package so.rework.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Title and text stay null when the DialogInfo fields are null, so those lines are then omitted.
 */
@Composable
fun OxProgressDialog(dialog: DialogInfo, onCancel: () -> Unit,) =
    OxProgressDialog(
        dialog.title?.toValue(),
        dialog.text?.toValue(),
        cancelable = dialog.cancelable,
        modal = dialog.modal,
        onCancel = onCancel
    )

/**
 * The remembered properties are keyed on modal, so they are rebuilt only when that flag changes.
 */
@Composable
fun OxProgressDialog(
    title: String?=null,
    text: String?,
    shape: Shape? = RendaVanTheme.shapes.alertDialogShape,
    containerColor: Color = RendaVanTheme.colorScheme.dialogBackground,
    tonalElevation: Dp = 0.dp,
    cancelable: Boolean = true,
    modal: Boolean = false,
    onCancel: () -> Unit
) {
    // A modal dialog can't be dismissed by back press or by clicking outside
    val properties by remember(modal) { mutableStateOf( if (modal) DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false
    ) else DialogProperties())
    }
    // Cancelable only decides whether a Cancel label is passed; onDismissRequest is onCancel
    // either way.
    OxBasicAlertDialog(
        modifier = Modifier,
        confirmText = null,
        onConfirmRequest = {  },
        dismissText = if(cancelable) stringResource(Res.string.cancel)  else null,
        onDismissRequest = onCancel,
        shape = shape,
        containerColor = containerColor,
        tonalElevation = tonalElevation,
        properties = properties,
        onCloseRequest = { onCancel() }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The 128dp box around the 80dp ring leaves 24dp on each side, so the spinner area
            // keeps a fixed size.
            Box(
                modifier = Modifier.size(128.dp),
                contentAlignment = Alignment.Center,
            ) {
                OxDualRingIndicator(
                    size = 80.dp,
                    strokeWidth = 8.dp,
                )
            }
            // If both title and text are null, the column holds only the spinner.
            if(title!=null)
                Text(title, style = RendaVanTheme.typography.alertDialogTitle)
            text?.let {
                Text(it, style = RendaVanTheme.typography.alertDialogText)
            }
        }
    }

}
