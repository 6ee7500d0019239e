package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.ToastBarState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A toast for the mail screens; [screen] null means whichever mail screen is showing. */
data class MailToastMessage(val state: ToastBarState, val screen: ScreenType?)

/** Tells the screens what changed: mail of an account, and toasts to show. */
class AppChangeNotifier {
    private val _mailToastMessage = MutableSharedFlow<MailToastMessage>(extraBufferCapacity = 16)
    val mailToastMessage: SharedFlow<MailToastMessage> = _mailToastMessage.asSharedFlow()

    private val _mailChanged = MutableSharedFlow<Long>(extraBufferCapacity = 64)
    /** Ids of accounts whose messages or folders changed. */
    val mailChanged: SharedFlow<Long> = _mailChanged.asSharedFlow()

    suspend fun notifyMailToastMessage(state: ToastBarState, screen: ScreenType? = null) {
        _mailToastMessage.emit(MailToastMessage(state, screen))
    }

    fun notifyMailChanged(accountId: Long) {
        _mailChanged.tryEmit(accountId)
    }
}
