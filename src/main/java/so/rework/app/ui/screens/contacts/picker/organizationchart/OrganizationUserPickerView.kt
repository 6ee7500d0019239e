package so.rework.app.ui.screens.contacts.picker.organizationchart

import androidx.compose.runtime.Composable
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import so.rework.app.ui.screens.contacts.list.organization.component.OrganizationUserView

/** A member row of the chart picker: a check box that [checkable] may disable. */
@Composable
fun OrganizationUserPickerView(
    user: OrganizationUser,
    department: OrganizationDepartmentWithMetaData,
    isSelected: Boolean,
    checkable: Boolean,
    onClick: (OrganizationUser, OrganizationDepartmentWithMetaData) -> Unit,
    widthFetcher: () -> Int,
    isPickerMode: Boolean,
    isChecked: Boolean,
    onCheckedChange: (Boolean, String, String) -> Unit,
) = OrganizationUserView(user, department, isSelected, { u, d -> if (checkable) onClick(u, d) }, widthFetcher, isPickerMode, isChecked, onCheckedChange, checkable)
