/*
 * Holds three stored composable lambdas, each drawing the same 16 dp chevron-right icon from the
 * generated drawable resources with no content description, so screen readers skip it as
 * decorative. Because each is a single shared instance, callers that pass one as an icon slot
 * reuse the same lambda object on every composition.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_right

import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsMailContextMenuItemsKt {
    /**
     * Each lambda resolves the painter through painterResource inside composition, so it may only
     * be invoked from composable code; the other two entries render the identical icon.
     */
    internal val `lambda-1`: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp)
        )
    }

    internal val `lambda-2`: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp)
        )
    }

    internal val `lambda-3`: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp)
        )
    }
}
