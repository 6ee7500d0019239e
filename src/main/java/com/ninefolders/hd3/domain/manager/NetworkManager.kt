/*
 * Keeps the last reachability the OS reported, and clears network errors and starts a sync when
 * reachability is true.
 */
package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.domain.model.eventbus.NotifySyncError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the OS reports the network reachable. Becoming reachable again clears the
 * network-not-connected errors and runs [onReachable] (a sync).
 */
class NetworkManager(
    private val appStateManager: AppStateManager,
    private val onReachable: () -> Unit
) {
    private val _isNetworkReachable = MutableStateFlow(true)
    val isNetworkReachable: StateFlow<Boolean> = _isNetworkReachable.asStateFlow()

    fun setOSNetworkReachabilityState(reachable: Boolean) {
        val was = _isNetworkReachable.value
        _isNetworkReachable.value = reachable
        // This fires on a change from unreachable to reachable, and also while reachable if a
        // network-not-connected error is still shown (for example, after a failed sync). A report
        // of false never clears anything.
        if (reachable && !was || reachable && appStateManager.notifySyncError.value.any { it.type == NotifySyncError.NetworkNotConnectedError }) {
            appStateManager.clearSyncError(type = NotifySyncError.NetworkNotConnectedError)
            onReachable()
        }
    }
}
