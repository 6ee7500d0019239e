/*
 * Declares the contract a contact picker's organization chart screen works against. The screen
 * reads its state from the read-only StateFlow properties and sends user actions back through the
 * methods, so state changes reach the UI only through those flows. Checked people are tracked as a
 * list of strings, and checked departments as a separate list of ids.
 */
package so.rework.app.ui.screens.contacts.picker.organizationchart

import com.ninefolders.hd3.domain.repository.OrganizationChartMode
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import com.rework.foundation.model.organizationchart.OrganizationUserBridge
import kotlinx.coroutines.flow.StateFlow

interface OrganizationChartPickerComponent {

    val viewContactList: StateFlow<List<OrganizationUserBridge>>

    val mode: StateFlow<OrganizationChartMode>
    val isLoading: StateFlow<Boolean>
    val checkedItems: StateFlow<List<String>>
    val checkedDepartmentIds: StateFlow<List<String>>
    val disabledCheckEmails: StateFlow<List<String>>
    val scrollToMoveIndex: StateFlow<Int>

    /**
     * Non-suspending entry point that UI callbacks can call directly; checkItem takes the same
     * arguments for callers already inside a coroutine.
     */
    fun onCheckItem(
        check: Boolean,
        name: String?,
        email: String?,
        sync: Boolean = true,
    ): Unit

    suspend fun checkItem(
        check: Boolean,
        name: String?,
        email: String?,
        sync: Boolean = true,
    ): Unit

    fun onCheckDepartment(
        check: Boolean,
        department: OrganizationDepartmentWithMetaData
    ): Unit

    fun onToggleDepartment(department: OrganizationDepartmentWithMetaData): Unit

    fun onContactSelected(
        member: OrganizationUser,
        item: OrganizationDepartmentWithMetaData,
    ): Unit

    /**
     * The picker view calls this both to filter the list in query mode and as the list view's
     * matching callback.
     */
    fun matchEmptyDepartment(it: OrganizationUserBridge, mode: OrganizationChartMode): Boolean

    fun refreshOrganizationChart(): Unit

    fun collapseAll(): Unit
    fun expandAll(): Unit
    fun addCheckedItem(emails: List<String>): Unit
    fun removeCheckedItem(emails: List<String>): Unit
    fun updateDisabledCheckEmails(emails: List<String>): Unit

    suspend fun isDisabledCheckBox(userBridge: OrganizationUserBridge): Boolean
}
