package com.ninefolders.hd3.domain.repository

import com.rework.foundation.model.organizationchart.OrganizationUser

/** A department of the organization directory. */
data class OrganizationDepartment(val serverId: String, val name: String, val parentServerId: String?)

data class OrganizationChart(val departments: List<OrganizationDepartment>, val members: List<OrganizationUser>)

/** How the organization chart is shown: the whole tree, or the matches of a search. */
sealed class OrganizationChartMode {
    data object All : OrganizationChartMode()
    data class Query(val query: String) : OrganizationChartMode()

    fun isQuery(): Boolean = this is Query
}

/** The organization directory of the first account's server; loaded once, again on refresh. */
interface OrganizationRepository {
    suspend fun getOrganizationChart(refresh: Boolean = false): OrganizationChart
    suspend fun getMember(email: String): OrganizationUser?
}
