/*
 * Stand-in for the multiplatform collectAsLazyPagingItems of paging-compose (see
 * stubs/androidx/paging/compose/LazyPagingItems.kt).
 */
package app.cash.paging.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.paging.PagingData
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectInto
import androidx.paging.compose.lazyPagingItems
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.Flow

@Composable
fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems(
    context: CoroutineContext = EmptyCoroutineContext,
): LazyPagingItems<T> {
    val items = remember(this) { lazyPagingItems(this, context) }
    // Unlike paging-compose, this does not switch to context to collect. Context only goes into
    // the presenter's dispatcher.
    LaunchedEffect(items) { items.collectInto() }
    return items
}
