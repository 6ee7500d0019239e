package com.ninefolders.hd3.domain.interactor.interactors

import com.ninefolders.hd3.domain.model.FocusedInbox
import so.rework.app.data.ServiceLocator

/** Puts every message of [sender] in the important or the other part of the account's focused inbox. */
class PriorityInboxChangeInteractor(private val locator: ServiceLocator) {
    suspend operator fun invoke(accountKey: Long, sender: String, inbox: FocusedInbox) {
        locator.mailActions.setFocusedInbox(accountKey, sender, inbox)
    }
}
