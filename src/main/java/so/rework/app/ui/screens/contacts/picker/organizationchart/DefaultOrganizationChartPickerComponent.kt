/*
 * Keeps the picker's checked addresses, each with the name it came with, in one map flow that both
 * single-member and whole-department checks update. Department checks reach members through the
 * chart and subtree of the base tree class. Unchecking a single member also drops every checked
 * department whose subtree holds that member. A check never adds a disabled address, and a
 * department's box is off when none of its members has a usable address.
 */
package so.rework.app.ui.screens.contacts.picker.organizationchart

import com.ninefolders.hd3.domain.repository.OrganizationRepository
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import com.rework.foundation.model.organizationchart.OrganizationUserBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import so.rework.app.ui.screens.contacts.list.organization.OrganizationChartTree

/**
 * Picks people from the organization chart: single members, or a whole department (its members
 * and those of its sub-departments). [checkedNames] keeps the name each checked address came with.
 */
class DefaultOrganizationChartPickerComponent(
    scope: CoroutineScope,
    repository: OrganizationRepository,
    query: StateFlow<String>,
    private val checked: MutableStateFlow<Map<String, String?>> = MutableStateFlow(emptyMap()),
) : OrganizationChartTree(scope, repository, query), OrganizationChartPickerComponent {
    /**
     * Shared eagerly, so the list holds the map's keys even before anyone collects it.
     */
    override val checkedItems: StateFlow<List<String>> = checked.map { it.keys.toList() }
        .stateIn(scope, SharingStarted.Eagerly, checked.value.keys.toList())
    private val _checkedDepartmentIds = MutableStateFlow<List<String>>(emptyList())
    override val checkedDepartmentIds: StateFlow<List<String>> = _checkedDepartmentIds.asStateFlow()
    private val _disabledCheckEmails = MutableStateFlow<List<String>>(emptyList())
    override val disabledCheckEmails: StateFlow<List<String>> = _disabledCheckEmails.asStateFlow()

    /** The checked addresses with their names. */
    val checkedNames: StateFlow<Map<String, String?>> = checked.asStateFlow()

    override fun onCheckItem(check: Boolean, name: String?, email: String?, sync: Boolean) {
        if (email.isNullOrEmpty() || email in _disabledCheckEmails.value) return
        // Checking an address again replaces its stored name; unchecking an address that isn't
        // there leaves the map unchanged.
        checked.update { if (check) it + (email to name) else it - email }
        // A department stays checked only while all its members are. For example, unchecking a@x
        // removes every checked department id whose subtree has a member whose first address is
        // a@x.
        if (!check) _checkedDepartmentIds.update { ids -> ids.filterNot { id -> membersOf(id).any { it.emails.firstOrNull()?.address == email } } }
    }

    override suspend fun checkItem(check: Boolean, name: String?, email: String?, sync: Boolean) = onCheckItem(check, name, email, sync)

    /**
     * Returns the members whose department lies in the subtree of departmentId; with no chart
     * loaded the list is empty.
     */
    private fun membersOf(departmentId: String): List<OrganizationUser> {
        val ids = subtree(departmentId)
        return chart?.members.orEmpty().filter { it.departmentId in ids }
    }

    override fun onCheckDepartment(check: Boolean, department: OrganizationDepartmentWithMetaData) {
        // Only members whose first address exists and isn't disabled take part, so first() below
        // can't fail. If two members share an address, the later member's name wins.
        val members = membersOf(department.serverId).filter { m -> m.emails.firstOrNull()?.address?.let { it !in _disabledCheckEmails.value } == true }
        checked.update { map ->
            if (check) map + members.associate { it.emails.first().address to it.name } else map - members.map { it.emails.first().address }.toSet()
        }
        // Marks the ids of the whole subtree, made distinct so checking again adds no duplicates;
        // unchecking removes them all.
        _checkedDepartmentIds.update { if (check) (it + subtree(department.serverId)).distinct() else it - subtree(department.serverId) }
    }

    override fun onContactSelected(member: OrganizationUser, item: OrganizationDepartmentWithMetaData) {
        val email = member.emails.firstOrNull()?.address ?: return
        // Acts as a toggle: an address not yet checked is checked with the member's name, and a
        // checked one is unchecked.
        onCheckItem(email !in checked.value, member.name, email)
    }

    /**
     * Addresses already checked keep their names, and new ones get a null name; e.g. {a→A} plus
     * [a, b] gives {a→A, b→null}.
     */
    override fun addCheckedItem(emails: List<String>) = checked.update { map -> map + emails.filter { it !in map }.associateWith { null } }

    override fun removeCheckedItem(emails: List<String>) = checked.update { it - emails.toSet() }

    /**
     * Replaces the whole list; addresses that are already checked stay checked.
     */
    override fun updateDisabledCheckEmails(emails: List<String>) {
        _disabledCheckEmails.value = emails
    }

    override suspend fun isDisabledCheckBox(userBridge: OrganizationUserBridge): Boolean {
        val members = membersOf(userBridge.departmentKey)
        // A department with no members, or whose members all lack a first address or have a
        // disabled one, gets a disabled box.
        return members.isEmpty() || members.all { m -> m.emails.firstOrNull()?.address.let { it == null || it in _disabledCheckEmails.value } }
    }
}
