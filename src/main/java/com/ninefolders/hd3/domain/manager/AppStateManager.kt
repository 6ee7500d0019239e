package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import com.ninefolders.hd3.domain.model.eventbus.SystemEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.awt.Desktop
import java.awt.desktop.AppForegroundEvent
import java.awt.desktop.AppForegroundListener
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener

/**
 * Application-wide state: the OS's application events (where the platform reports them) and the
 * sync errors currently shown, one per account and kind.
 */
class AppStateManager {
    private val _systemEvent = MutableSharedFlow<SystemEvent>(extraBufferCapacity = 16)
    val systemEvent: SharedFlow<SystemEvent> = _systemEvent.asSharedFlow()

    private val _notifySyncError = MutableStateFlow<List<SyncError>>(emptyList())
    val notifySyncError: StateFlow<List<SyncError>> = _notifySyncError.asStateFlow()

    private val _dateFormat = MutableStateFlow(com.ninefolders.hd3.domain.model.DateFormatOption.System)
    /** How dates are written (mail pages follow it). */
    val dateFormat: StateFlow<com.ninefolders.hd3.domain.model.DateFormatOption> = _dateFormat.asStateFlow()
    private val _timeFormat = MutableStateFlow(com.ninefolders.hd3.domain.model.TimeFormatOption.Hour24)
    val timeFormat: StateFlow<com.ninefolders.hd3.domain.model.TimeFormatOption> = _timeFormat.asStateFlow()
    private val _language = MutableStateFlow(java.util.Locale.getDefault().language)
    /** The language (ISO 639 code) the program's pages are shown in. */
    val language: StateFlow<String> = _language.asStateFlow()

    fun setDateFormat(option: com.ninefolders.hd3.domain.model.DateFormatOption) { _dateFormat.value = option }
    fun setTimeFormat(option: com.ninefolders.hd3.domain.model.TimeFormatOption) { _timeFormat.value = option }
    fun setLanguage(language: String) { _language.value = language }

    /** Listens to the OS's application events; platforms without them report none. */
    fun listenToSystemEvents() {
        if (!Desktop.isDesktopSupported()) return
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) return
        desktop.addAppEventListener(AppReopenedListener { postEvent(SystemEvent.AppReopened) })
        desktop.addAppEventListener(object : SystemSleepListener {
            override fun systemAboutToSleep(e: SystemSleepEvent?) = postEvent(SystemEvent.SystemSleep)
            override fun systemAwoke(e: SystemSleepEvent?) = postEvent(SystemEvent.SystemAwoke)
        })
        desktop.addAppEventListener(object : AppForegroundListener {
            override fun appRaisedToForeground(e: AppForegroundEvent?) = postEvent(SystemEvent.AppRaisedToForeground)
            override fun appMovedToBackground(e: AppForegroundEvent?) = postEvent(SystemEvent.AppMovedToBackground)
        })
    }

    fun postEvent(event: SystemEvent) {
        _systemEvent.tryEmit(event)
    }

    /** Shows [error], replacing an earlier one of the same account and kind. */
    fun reportSyncError(error: SyncError) = _notifySyncError.update { list ->
        list.filterNot { it.accountId == error.accountId && it.type == error.type } + error
    }

    /** Clears the errors of [accountId] (all accounts when null), of [type] or of every kind. */
    fun clearSyncError(accountId: Long? = null, type: NotifySyncError? = null) = _notifySyncError.update { list ->
        list.filterNot { (accountId == null || it.accountId == accountId) && (type == null || it.type == type) }
    }
}
