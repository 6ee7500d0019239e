/*
 * Holds three composable lambdas as fields of one object, so each is built once and the same
 * instance can be handed to any snackbar host or toolbar slot that needs it.
 */
package so.rework.app.ui.screens.vault

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_toolbar_close
import app.rendavan.desktop.desktop.generated.resources.toolbar_oracle

import org.jetbrains.compose.resources.painterResource

import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarData

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsOfficeOraclePaneView {
    /**
     * Passes each snackbar's data straight to OxSnackbar, adding nothing of its own.
     */
    internal val snackbar: @Composable (OxSnackbarData) -> Unit =
        {
            OxSnackbar(it)
        }

    /**
     * Both icons are drawn at 24 dp with a null content description, so accessibility services
     * treat them as decorative.
     */
    internal val closeIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(Res.drawable.ic_toolbar_close),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }

    internal val oracleIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(Res.drawable.toolbar_oracle),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
}
