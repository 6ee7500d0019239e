package so.rework.app.extension

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.flow.Flow

/**
 * Collects the flow while the caller is in composition and runs block for each value, one at a
 * time. The latest block is used; a new flow restarts the collection.
 */
@Composable
fun <T> Flow<T>.collectAsEffect(block: suspend (T) -> Unit) {
    val currentBlock = rememberUpdatedState(block)
    LaunchedEffect(this) {
        collect { currentBlock.value(it) }
    }
}
