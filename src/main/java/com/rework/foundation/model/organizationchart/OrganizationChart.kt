package com.rework.foundation.model.organizationchart

/** A department of the organization directory and how the chart shows it. */
data class OrganizationDepartmentWithMetaData(
    val serverId: String,
    val name: String,
    val parentServerIds: List<String>,
    val totalCount: Int,
    val expanded: Boolean,
)

data class OrganizationEmail(val address: String)

/** A member of the organization directory. */
data class OrganizationUser(
    val userId: String,
    val name: String?,
    val emails: List<OrganizationEmail>,
    val jobTitle: String? = null,
    val departmentId: String? = null,
) {
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: emails.firstOrNull()?.address ?: userId
}

/** One row of the chart: a department at [depth] with the members listed under it. */
data class OrganizationUserBridge(
    val department: OrganizationDepartmentWithMetaData,
    val members: List<OrganizationUser>,
    val depth: Int,
) {
    val departmentKey: String get() = department.serverId

    fun generateKeyForMemberAtIndex(index: Int): Any = "${departmentKey}_${members[index].userId}_$index"
}
