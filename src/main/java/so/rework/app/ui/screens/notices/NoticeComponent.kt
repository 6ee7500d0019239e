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
import so.rework.app.data.ServiceLocator
import so.rework.stub.server.NoticeServer

/**
 * The account server's notices for the signed-in account, shown one at a time until each is
 * closed.
 */
class NoticeComponent(scope: CoroutineScope, account: StateFlow<Account?>) {
    private val pending = ArrayDeque<NoticeServer.ServerNotice>()
    private val _notice = MutableStateFlow<NoticeServer.ServerNotice?>(null)
    val notice: StateFlow<NoticeServer.ServerNotice?> = _notice.asStateFlow()

    init {
        scope.launch {
            account.filterNotNull().collect { current ->
                val notices = withContext(Dispatchers.IO) {
                    runCatching { ServiceLocator.accountServer.notices.notices(current.emailAddress) }.getOrDefault(emptyList())
                }
                pending.clear()
                pending.addAll(notices)
                _notice.value = pending.removeFirstOrNull()
            }
        }
    }

    fun onDismiss() {
        _notice.value = pending.removeFirstOrNull()
    }
}
