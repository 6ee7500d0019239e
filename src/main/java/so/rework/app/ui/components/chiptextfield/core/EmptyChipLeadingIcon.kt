/*
 * Leading icon slot for a chip that emits no UI, ignoring the chip it gets.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.runtime.Composable

internal object EmptyChipLeadingIcon : @Composable (OxChip) -> Unit {
    @Composable
    override fun invoke(chip: OxChip) {
    }
}
