/*
 * Loads the account server's notices each time the signed-in account changes, drops those already
 * closed for that address, and queues the rest; notice holds the one being shown. onDismiss
 * records the shown notice's id under the account's email in the JSON file and moves on to the
 * next queued notice, or to null once the queue is empty.
 */
package so.rework.app.ui.screens.notices

import com.ninefolders.hd3.domain.model.virtual.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ninefolders.hd3.data.store.JsonFile
import java.io.File
import so.rework.app.data.ServiceLocator
import so.rework.stub.server.NoticeServer

/**
 * The account server's notices for the signed-in account, shown one at a time until each is
 * closed. A closed notice is recorded in the data folder (notices.json) and not shown again.
 */
class NoticeComponent(scope: CoroutineScope, account: StateFlow<Account?>) {
    private val closed = JsonFile(File(ServiceLocator.dataDir, "notices.json"))
    private var email = ""
    private val pending = ArrayDeque<NoticeServer.ServerNotice>()
    private val _notice = MutableStateFlow<NoticeServer.ServerNotice?>(null)
    val notice: StateFlow<NoticeServer.ServerNotice?> = _notice.asStateFlow()

    init {
        scope.launch {
            // Null accounts are filtered out, so signing out leaves the current notice state as it
            // is.
            account.filterNotNull().collect { current ->
                val notices = withContext(Dispatchers.IO) {
                    // A failed fetch counts as no notices.
                    runCatching { ServiceLocator.accountServer.notices.notices(current.emailAddress) }.getOrDefault(emptyList())
                }
                // Set before the queue is replaced, so dismissals are recorded under the address
                // whose notices are showing.
                email = current.emailAddress
                val closedIds = closed.read { it.optJSONArray(email)?.toList().orEmpty() }
                // Cleared first so notices left from a previous account are never shown.
                pending.clear()
                pending.addAll(notices.filter { it.id !in closedIds })
                _notice.value = pending.removeFirstOrNull()
            }
        }
    }

    fun onDismiss() {
        // Only a notice that is actually showing is recorded; with none showing, the value simply
        // stays null.
        _notice.value?.let { notice -> closed.write { it.append(email, notice.id) } }
        _notice.value = pending.removeFirstOrNull()
    }
}
