/*
 * Holds the UI state for one streamed question: the query, the events received so far, the
 * expanded item indices and a running flag, each exposed read-only. askQuestion cancels any
 * earlier job, resets the state and appends events from officeVaultManager.stream on a
 * one-at-a-time IO dispatcher. stopQuestion cancels that job and clears the state.
 */
package so.rework.app.ui.screens.vault

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.model.OfficeVault
import so.rework.app.data.ServiceLocator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OfficeOracleController(
    private val coroutineScope: CoroutineScope,
) {
    private val _events = MutableStateFlow<List<OfficeVault.Event>>(emptyList())
    val events = _events.asStateFlow()

    private val _expandItems = MutableStateFlow<Set<Int>>(emptySet())
    val expandItems = _expandItems.asStateFlow()

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    private val _isRunning = MutableStateFlow(false)
    val isRunning = _isRunning.asStateFlow()

    private val officeVaultManager = ServiceLocator.officeVaultManager

    /**
     * The current ask job. askQuestion replaces it and stopQuestion nulls it; the finally block
     * compares against it to decide who owns isRunning.
     */
    private var executeJob: Job? = null

    // Single-threaded IO dispatcher so questions are processed one at a time
    private val singleDispatcher by lazy { Dispatchers.IO.limitedParallelism(1) }

    fun askQuestion(queryText: String) {
        executeJob?.cancel()
        executeJob = null

        executeJob = coroutineScope.launch(singleDispatcher) {
            _query.emit(queryText)
            _events.emit(emptyList())
            _expandItems.emit(emptySet())
            _isRunning.emit(true)

            try {
            officeVaultManager.stream(queryText)?.collect {
                LogTimber.v(">> llm: $it")

                // events.value already excludes empty events, so empty ones never pile up across
                // iterations.
                val items = events.value.toMutableList()
                items.add(it)

                _events.emit(items.filter { e -> !e.isEmpty() })
                delay(150)

                // Completion is read from the raw latest event, even if it was just filtered out
                // as empty.
                val completed = items.lastOrNull()?.isCompleted() == true
                if (completed) {
                    _isRunning.emit(false)
                }
            }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job ends as cancelled instead of being logged as a
                // failure.
                throw e
            } catch (e: Exception) {
                LogTimber.w(">> llm failed: %s", e.message)
            } finally {
                // A stream that is missing, fails or ends without a completion event still ends
                // the run. Once stop or a newer question has replaced this job, the flag is theirs.
                if (executeJob.let { it == null || it === coroutineContext[Job] }) {
                    _isRunning.value = false
                }
            }
        }
    }

    fun stopQuestion() {
        executeJob?.cancel()
        executeJob = null
        // The reset runs in a new coroutine on the scope's own dispatcher, not singleDispatcher.
        coroutineScope.launch {
            _query.emit("")
            _events.emit(emptyList())
            _isRunning.emit(false)
        }
    }

    /**
     * Emits a copied set. Expanding 2 when the set is already {0, 2} gives an equal set, which
     * StateFlow does not re-emit.
     */
    fun expandOrCollapse(index: Int, expand: Boolean) {
        coroutineScope.launch {
            val items = _expandItems.value.toMutableSet()
            if (expand) {
                items.add(index)
            } else {
                items.remove(index)
            }
            _expandItems.emit(items)
        }
    }
}
