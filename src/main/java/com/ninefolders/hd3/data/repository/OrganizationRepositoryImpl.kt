/*
 * Loads the organization chart, departments and members, from ContactsServer for the first account
 * and caches it together with the address it was loaded for. A mutex serializes loads, so callers
 * arriving during a load wait for it and then reuse its result. getMember searches the cached
 * chart and loads it first when needed.
 */
package com.ninefolders.hd3.data.repository

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.OrganizationChart
import com.ninefolders.hd3.domain.repository.OrganizationDepartment
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import com.rework.foundation.model.organizationchart.OrganizationEmail
import com.rework.foundation.model.organizationchart.OrganizationUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import so.rework.stub.server.ContactsServer
import java.io.IOException

/** The organization directory of the first account's server, kept after the first load. */
class OrganizationRepositoryImpl(
    private val accounts: StateFlow<List<AccountEntity>>,
    private val server: ContactsServer,
    private val isNetworkReachable: () -> Boolean = { true },
) : OrganizationRepository {
    private val mutex = Mutex()
    // The cached chart paired with its account address; set only after a load succeeds.
    private var chart: Pair<String, OrganizationChart>? = null

    override suspend fun getOrganizationChart(refresh: Boolean): OrganizationChart = mutex.withLock {
        val email = accounts.value.firstOrNull()?.emailAddress
            ?: throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "No account")
        // The cache is reused only when refresh is false and the first account is the same, so
        // switching accounts forces a reload.
        chart?.takeIf { !refresh && it.first == email }?.let { return it.second }
        withContext(Dispatchers.IO) {
            if (!isNetworkReachable()) throw IOException("The network is not reachable")
            val departments = server.departments(email).map { OrganizationDepartment(it.id, it.name, it.parentId) }
            val members = server.members(email).map {
                // Each member gets a one-address email list.
                OrganizationUser(it.id, it.name, listOf(OrganizationEmail(it.email)), it.jobTitle, it.departmentId)
            }
            OrganizationChart(departments, members).also { chart = email to it }
        }
    }

    override suspend fun getMember(email: String): OrganizationUser? =
        getOrganizationChart().members.firstOrNull { m -> m.emails.any { it.address.equals(email, ignoreCase = true) } }
}
