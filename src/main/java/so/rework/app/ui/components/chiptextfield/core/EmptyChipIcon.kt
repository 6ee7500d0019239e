/*
 * Chip icon slot that composes nothing for whatever chip is passed in.
 */
package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.runtime.Composable

internal object EmptyChipIcon : @Composable (OxChip) -> Unit {
    @Composable
    override fun invoke(chip: OxChip) {
    }
}
