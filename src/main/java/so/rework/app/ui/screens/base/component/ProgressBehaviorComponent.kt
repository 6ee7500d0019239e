package so.rework.app.ui.screens.base.component

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import so.rework.app.ui.model.ProgressDialogState

/**
 * What a running launchLoading action may change in its dialog.
 */
interface ProgressUpdater {
    fun updateInfo(text: String?)
}

/**
 * A component that runs work behind a progress dialog. UserProgressDialogView draws progressDialog
 * and cancels through cancelLoading.
 */
private object NoUpdates : ProgressUpdater {
    override fun updateInfo(text: String?) {}
}

interface ProgressBehaviorComponent {
    val progressDialog: StateFlow<ProgressDialogState>

    suspend fun updateProgressState(state: ProgressDialogState)

    /**
     * Runs loadAction and returns when it ends. The dialog (title, text) shows only if the work
     * takes longer than delay ms, and it has no Cancel button.
     */
    suspend fun loading(
        title: String? = null,
        text: String? = null,
        delay: Long = 0L,
        modal: Boolean = false,
        loadAction: suspend () -> Unit,
    )

    /**
     * Starts loadAction and returns its job at once. With hasButton the dialog has a Cancel button
     * that cancels the job. loadAction may change the dialog's text through updateInfo.
     */
    fun launchLoading(
        title: String? = null,
        text: String? = null,
        delay: Long = 0L,
        modal: Boolean = false,
        hasButton: Boolean = false,
        loadAction: suspend ProgressUpdater.() -> Unit,
    ): Job = launchLoading(title, text, delay, modal, content = { NoUpdates.loadAction() })

    /**
     * launchLoading without a Cancel button, for work that does not update its dialog. Each of the
     * two forms is written in terms of the other: an implementation overrides at least one.
     */
    fun launchLoading(
        title: String?,
        subTitle: String?,
        delay: Long,
        modal: Boolean,
        content: suspend () -> Unit,
    ): Job = launchLoading(title, subTitle, delay, modal, false) { content() }

    fun cancelLoading() {}
}

class DefaultProgressBehaviorComponent(private val scope: CoroutineScope) : ProgressBehaviorComponent {
    private val _progressDialog = MutableStateFlow<ProgressDialogState>(ProgressDialogState.Done)
    override val progressDialog: StateFlow<ProgressDialogState> = _progressDialog.asStateFlow()
    private var cancelableJob: Job? = null

    override suspend fun updateProgressState(state: ProgressDialogState) {
        _progressDialog.value = state
    }

    override suspend fun loading(title: String?, text: String?, delay: Long, modal: Boolean, loadAction: suspend () -> Unit) =
        runWithDialog(ProgressDialogState.Loading(title.orEmpty(), text, cancelable = false, modal = modal), delay) {
            loadAction()
        }

    override fun launchLoading(
        title: String?,
        text: String?,
        delay: Long,
        modal: Boolean,
        hasButton: Boolean,
        loadAction: suspend ProgressUpdater.() -> Unit,
    ): Job {
        val job = scope.launch {
            runWithDialog(ProgressDialogState.Loading(title.orEmpty(), text, cancelable = hasButton, modal = modal), delay) { dialog ->
                object : ProgressUpdater {
                    override fun updateInfo(text: String?) = dialog.update { it.copy(subTitle = text) }
                }.loadAction()
            }
        }
        if (hasButton) {
            cancelableJob = job
            job.invokeOnCompletion { if (cancelableJob === job) cancelableJob = null }
        }
        return job
    }

    override fun cancelLoading() {
        cancelableJob?.cancel()
    }

    /**
     * Runs action; once delayMillis has passed the dialog shows and follows every change action
     * makes to it, until action ends.
     */
    private suspend fun runWithDialog(
        state: ProgressDialogState.Loading,
        delayMillis: Long,
        action: suspend (MutableStateFlow<ProgressDialogState.Loading>) -> Unit,
    ) = coroutineScope {
        val dialog = MutableStateFlow(state)
        val show = launch {
            delay(delayMillis)
            dialog.collect { _progressDialog.value = it }
        }
        try {
            action(dialog)
        } finally {
            withContext(NonCancellable) { show.cancelAndJoin() }
            _progressDialog.value = ProgressDialogState.Done
        }
    }
}
