package so.rework.app.ui.components.base

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.dialogs.OxDualRingIndicator

/**
 * Fills its parent and spins in the middle; the modifier may give it a veil over other content.
 */
@Composable
fun LoadingView(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        OxDualRingIndicator(size = 40.dp, strokeWidth = 4.dp)
    }
