/*
 * Decoration box that wraps nothing around the field: invoking it composes the inner text field
 * directly.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.runtime.Composable

internal object PassThroughDecorationBox : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        // Without this call the text field would never be composed.
        innerTextField()
    }
}
