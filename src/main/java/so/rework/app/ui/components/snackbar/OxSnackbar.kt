/*
 * Wraps material's snackbar host and snackbar in the app's colours and shape. The host shows the
 * host state's current snackbar through the snackbar slot, which uses OxSnackbar unless the caller
 * passes another.
 */
package so.rework.app.ui.components.snackbar

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/** Holds the snackbar on screen and the queue behind it. */
typealias OxSnackbarHostState = SnackbarHostState

/** The snackbar on screen: its message, optional action and dismiss(). */
typealias OxSnackbarData = SnackbarData

/**
 * showSnackbar on the host state queues messages, and this host draws them one at a time.
 */
@Composable
fun OxSnackbarHost(
    hostState: OxSnackbarHostState,
    modifier: Modifier = Modifier,
    snackbar: @Composable (OxSnackbarData) -> Unit = { OxSnackbar(it) },
) = SnackbarHost(hostState = hostState, modifier = modifier, snackbar = snackbar)

/**
 * 12dp of outer padding and 8dp rounded corners; the message and the dismiss icon are white, and
 * the action uses the theme's accent colour.
 */
@Composable
fun OxSnackbar(snackbarData: OxSnackbarData) = Snackbar(
    snackbarData = snackbarData,
    modifier = Modifier.padding(12.dp),
    shape = RoundedCornerShape(8.dp),
    containerColor = RendaVanTheme.colorScheme.font2F2F2F,
    contentColor = Color.White,
    actionColor = RendaVanTheme.colorScheme.font35b4e3,
    dismissActionContentColor = Color.White,
)
