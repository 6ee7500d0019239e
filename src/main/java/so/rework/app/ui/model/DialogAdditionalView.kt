package so.rework.app.ui.model

import androidx.compose.runtime.Composable

/**
 * Extra content a dialog draws under its message; onConfirm answers the dialog as its confirm
 * button does.
 */
interface DialogAdditionalView {
    @Composable
    fun view(onConfirm: () -> Unit)
}
