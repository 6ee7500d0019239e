/*
 * Turns refresh requests into throttled runs of a refresh action. Callers emit into a shared flow.
 * A coroutine started in the constructor on the given scope collects that flow through
 * throttleTime with a 200 ms window, and runs the action for each item that gets through on a
 * single-parallelism IO dispatcher.
 */
package so.rework.app.data.controller

import com.ninefolders.hd3.domain.flow.ThrottleConfiguration
import com.ninefolders.hd3.domain.flow.throttleTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DelayRefresher(
    coroutineScope: CoroutineScope,
    throttleConfiguration: ThrottleConfiguration = ThrottleConfiguration.LEADING_AND_TRAILING,
    refresh: suspend () -> Unit
) {
    /**
     * With no replay and no buffer, a request emitted while no collector is subscribed, such as
     * before the init coroutine starts, is dropped.
     */
    private val _reloadData: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 0)
    private val reloadData: SharedFlow<Unit> = _reloadData.asSharedFlow()

    /**
     * Limited to parallelism 1, so refresh bodies dispatched here never run at the same time.
     */
    private val dispatcher: CoroutineDispatcher by lazy {
        Dispatchers.IO.limitedParallelism(1)
    }

    init {
        // Reload requests are throttled to 200 ms before the refresh runs
        coroutineScope.launch {
            reloadData.throttleTime(200L, throttleConfiguration).collect(ReloadCollector(this@DelayRefresher, refresh))
        }
    }

    suspend fun refresh() {
        _reloadData.emit(Unit)
    }

    private class ReloadCollector(
        private val self: DelayRefresher,
        private val refresh: suspend () -> Unit
    ): FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            withContext(self.dispatcher) {
                refresh()
            }
        }
    }
}
