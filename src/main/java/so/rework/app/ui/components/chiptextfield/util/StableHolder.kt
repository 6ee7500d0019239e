package so.rework.app.ui.components.chiptextfield.util

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Stable

/**
 * Holds the requester that scrolls the field's last line into view, as a stable value.
 */
@Stable
class StableHolder(val item: BringIntoViewRequester)
