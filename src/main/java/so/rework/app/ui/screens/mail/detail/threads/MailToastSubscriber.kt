package so.rework.app.ui.screens.mail.detail.threads

import cafe.adriel.broker.GlobalBroker
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import com.ninefolders.hd3.domain.model.eventbus.EventNotification
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator

/**
 * Shows the toasts published on the event bus (e.g. SaveAsToastNotifier's "saved") as mail toasts
 * of the screen they name. One subscriber for the program, started with the first thread detail.
 */
internal object MailToastSubscriber {
    private val started = AtomicBoolean(false)

    fun start() {
        if (!started.compareAndSet(false, true)) return
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            GlobalBroker.subscribe<EventNotification.ShowToastMessage>().collect { event ->
                ServiceLocator.appChangeNotifier.notifyMailToastMessage(ToastBarState(ToastBarType.Message, event.message), event.type)
            }
        }
    }
}
