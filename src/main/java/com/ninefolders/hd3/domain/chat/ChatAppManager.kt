package com.ninefolders.hd3.domain.chat

import com.ninefolders.hd3.domain.entity.AccountEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat's view of the application: whether it is in the background (new messages then notify) and
 * which account the chat pane shows.
 */
class ChatAppManager {
    private val _isAppInBackground = MutableStateFlow(false)
    val isAppInBackground: StateFlow<Boolean> = _isAppInBackground.asStateFlow()

    private val _currentAccount = MutableStateFlow<AccountEntity?>(null)
    val currentAccount: StateFlow<AccountEntity?> = _currentAccount.asStateFlow()

    fun setAppMovedToBackground(background: Boolean) {
        _isAppInBackground.value = background
    }

    fun setCurrentAccount(account: AccountEntity?) {
        _currentAccount.value = account
    }
}
