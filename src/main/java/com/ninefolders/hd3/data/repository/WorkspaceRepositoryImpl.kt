package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.Provision
import com.ninefolders.hd3.domain.repository.WorkspaceRepository
import so.rework.stub.server.AccountServer

/** The workspace provision of the first account, as its server states it; null with no account or no answer. */
class WorkspaceRepositoryImpl(private val store: LocalStore, private val server: AccountServer) : WorkspaceRepository {
    override val provision: Provision?
        get() {
            val account = store.accounts.value.firstOrNull() ?: return null
            return try {
                Provision(server.provision(account.emailAddress).enableSignatureAi)
            } catch (e: MessagingException) {
                null
            }
        }
}
