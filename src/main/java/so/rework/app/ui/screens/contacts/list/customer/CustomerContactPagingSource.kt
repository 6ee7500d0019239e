/*
 * Loads customer contacts in offset-keyed pages for the paging library. Each load asks the
 * repository for one page plus the total number of matches, hands the total to onTotal and works
 * out the next offset. There is no previous key, so paging only moves forward.
 */
package so.rework.app.ui.screens.contacts.list.customer

import app.cash.paging.PagingSource
import app.cash.paging.PagingSourceLoadParams
import app.cash.paging.PagingSourceLoadResult
import app.cash.paging.PagingSourceLoadResultError
import app.cash.paging.PagingSourceLoadResultPage
import app.cash.paging.PagingState
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactRepository

/** Pages of the customer contacts [filter] selects, by offset; reports the total it learns. */
class CustomerContactPagingSource(
    private val repository: CustomerContactRepository,
    private val filter: CustomerContactFilter,
    private val onTotal: (Int) -> Unit = {},
) : PagingSource<Int, Contact>() {
    // Returning null makes every refresh after an invalidate start again at offset 0.
    override fun getRefreshKey(state: PagingState<Int, Contact>): Int? = null

    override suspend fun load(params: PagingSourceLoadParams<Int>): PagingSourceLoadResult<Int, Contact> {
        // The first load has no key and starts at offset 0.
        val offset = params.key ?: 0
        return try {
            val (items, total) = repository.page(filter, offset, params.loadSize)
            onTotal(total)
            // For example, offset 30 with 30 items out of 75 gives a next key of 60, while offset
            // 60 with 15 items reaches 75 and ends paging. An empty page also ends paging, even
            // when the total says more rows remain.
            val next = offset + items.size
            PagingSourceLoadResultPage<Int, Contact>(
                data = items,
                prevKey = null,
                nextKey = if (items.isEmpty() || next >= total) null else next,
            )
        } catch (e: Exception) {
            // A failure is returned as an error result, so the list can show it and offer a retry.
            PagingSourceLoadResultError<Int, Contact>(e)
        }
    }
}
