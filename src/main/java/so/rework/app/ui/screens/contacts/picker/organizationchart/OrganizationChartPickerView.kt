/*
 * Binds the picker component to the shared organization list view. It collects every StateFlow as
 * Compose state, so any emission recomposes the screen. It derives the visible rows and the
 * department tree to expand from the current mode, then hands the list view callbacks that route
 * clicks, checks and toolbar actions back to the component.
 */
package so.rework.app.ui.screens.contacts.picker.organizationchart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import so.rework.app.ui.screens.contacts.list.component.ContactListContainer
import so.rework.app.ui.screens.contacts.list.organization.component.OrganizationListView

@Composable
fun OrganizationChartPickerView(
    component: DefaultOrganizationChartPickerComponent) {

    val contactList by component.viewContactList.collectAsState()
    val mode by component.mode.collectAsState()
    val isLoading by component.isLoading.collectAsState()
    val checkedItems by component.checkedItems.collectAsState()
    val checkedDepartmentIds by component.checkedDepartmentIds.collectAsState()
    val scrollToMoveIndex by component.scrollToMoveIndex.collectAsState()
    val disabledCheckEmails by component.disabledCheckEmails.collectAsState()

    // In query mode a row stays only if matchEmptyDepartment accepts it or it has members. For
    // example, a department with no matching members is dropped unless that check passes. Other
    // modes show the full list.
    val filterItems = remember(contactList, mode) {
        if (mode.isQuery()) {
            contactList.filter { component.matchEmptyDepartment(it, mode) || it.members.isNotEmpty() }
        } else {
            contactList
        }
    }

    // Every filtered row contributes its department's ancestor server ids, and distinct removes
    // duplicates, so the tree can expand the path to each match. Outside query mode nothing is
    // expanded.
    val showDepartmentTree = remember(filterItems, mode) {
        if (mode.isQuery()) {
            filterItems.flatMap { it -> it.department.parentServerIds }.distinct()
        } else {
            emptyList()
        }
    }

    ContactListContainer(Modifier, false) {
        // Remembered against checkedItems, so the predicate is rebuilt only when the checked list
        // changes.
        val isChecked: (String) -> Boolean = remember(checkedItems) { { email: String -> checkedItems.contains(email) } }

        OrganizationListView(
            mode = mode,
            isLoading = isLoading,
            scrollToMoveIndex = scrollToMoveIndex,
            viewContactList = contactList,
            showDepartmentTree = showDepartmentTree,
            checkedDepartmentIds = checkedDepartmentIds,
            disabledCheckEmails = disabledCheckEmails,
            selected = null,
            onClickItem = { member, _ ->
                val email = member.emails.firstOrNull()?.address ?: return@OrganizationListView
                component.onCheckItem(!checkedItems.contains(email), member.name, email)
            },
            onToggle = { component.onToggleDepartment(it) },
            matchEmptyDepartment = { it, _ -> component.matchEmptyDepartment(it, component.mode.value) },
            isPickerMode = true,
            isChecked = isChecked,
            isEnabledDepartmentCheckBox = { !component.isDisabledCheckBox(it) },
            onCheckedChange = { check, name, emailAddress -> component.onCheckItem(check, name, emailAddress) },
            onCollapseAllClicked = { component.collapseAll() },
            onExpandAllClicked = { component.expandAll() },
            onRefreshClicked = { component.refreshOrganizationChart() },
            onShowEmptyView = {},
            onCheckAllClicked = { check, department -> component.onCheckDepartment(check, department) }
        )
    }
}
