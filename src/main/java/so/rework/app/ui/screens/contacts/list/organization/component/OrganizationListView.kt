/*
 * Renders an organization chart as a lazily scrolled list of departments, each followed by its
 * members when expanded, for both browsing and a checkbox picker. OrganizationListView chooses
 * between a loading view, an empty view and the list, drives scrolling through its LazyListState,
 * and hands each row to OrganizationListItemContent. OrganizationItemView draws one department row
 * and its member rows, switching to picker views when isPickerMode is true. Data arrives as
 * parameters and user actions go back up through the callbacks; the only state held here is the
 * scroll position and each department's checkbox enablement.
 */
package so.rework.app.ui.screens.contacts.list.organization.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.no_organization_chart

import com.ninefolders.hd3.domain.repository.OrganizationChartMode
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUser
import com.rework.foundation.model.organizationchart.OrganizationUserBridge

import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.screens.contacts.list.component.ContactEmptyView
import so.rework.app.ui.screens.contacts.picker.organizationchart.OrganizationDepartmentPickerView
import so.rework.app.ui.screens.contacts.picker.organizationchart.OrganizationUserPickerView

// 조직도를 진행하는 View 입니다.
@Composable
fun OrganizationListView(
    mode: OrganizationChartMode,
    isLoading: Boolean,
    scrollToMoveIndex: Int? = null,
    viewContactList: List<OrganizationUserBridge>,
    showDepartmentTree: List<String>,
    checkedDepartmentIds: List<String>,
    disabledCheckEmails: List<String> = emptyList(),
    // 선택된 User 이다.
    selected: String?,
    onClickItem: (OrganizationUser, OrganizationDepartmentWithMetaData) -> Unit,
    onToggle: (OrganizationDepartmentWithMetaData) -> Unit,
    matchEmptyDepartment: (OrganizationUserBridge, OrganizationChartMode) -> Boolean,
    isPickerMode: Boolean = false,
    // Picker 에서 사용하는게 있다.
    isChecked: (String) -> Boolean = { false },
    isEnabledDepartmentCheckBox: suspend (OrganizationUserBridge) -> Boolean = { true },
    onCheckedChange: (Boolean, String, String) -> Unit = { _, _, _ -> },
    // menu events
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit,
    onShowEmptyView: () -> Unit,
    onCheckAllClicked: (Boolean, OrganizationDepartmentWithMetaData) -> Unit = { _, _ -> },
) {
    val queryMode = mode is OrganizationChartMode.Query

    // Recomputed only when viewContactList or mode changes, since the derivedStateOf block reads
    // no snapshot state itself. filterItems only decides whether query mode has any results; the
    // lazy list below still iterates the full viewContactList.
    val filterItems by remember(viewContactList, mode) {
        derivedStateOf {
            if (queryMode) {
                viewContactList.filter {
                    // A department survives the query when the caller's predicate accepts it even
                    // without members, or when it has at least one member; a department with zero
                    // members that the predicate rejects is dropped.
                    matchEmptyDepartment(it, mode) || it.members.isNotEmpty()
                }
            } else {
                viewContactList
            }
        }
    }

    // The spinner shows only while nothing has loaded yet; if a reload runs while rows are already
    // present, isLoading is ignored and the old rows stay visible.
    if (isLoading && viewContactList.isEmpty()) {
        LoadingView()
    } else {
        val emptyLoadFinish = viewContactList.isEmpty()

        // Query Mode 에서 필터 결과가 없는 경우
        val emptyNotQueryMode = queryMode && filterItems.isEmpty()

        // Outside query mode only an empty viewContactList yields the empty view; in query mode it
        // also appears when every department is filtered out, for example three departments where
        // none match and none have members.
        if (emptyLoadFinish || emptyNotQueryMode) {
            // Called once each time the empty state appears.
            LaunchedEffect(Unit) { onShowEmptyView() }

            ContactEmptyView(
                title = stringResource(Res.string.no_organization_chart),
                hideBottomDivider = isPickerMode
            )
        } else {
            // scrollToMoveIndex only seeds the first visible item when the state is first created;
            // later changes are handled by the effect below.
            val lazyListState = rememberLazyListState(
                initialFirstVisibleItemIndex = scrollToMoveIndex ?: 0
            )

            // Indexing 0 cannot fail because this branch runs only with a non-empty list. The
            // effect restarts whenever the first department's key changes and snaps back to the
            // top only if the first or second item is showing, so a new head row is not left
            // hidden while a user scrolled further down keeps their place.
            LaunchedEffect(viewContactList[0].departmentKey) {
                if (lazyListState.firstVisibleItemIndex <= 1) {
                    lazyListState.animateScrollToItem(0)
                }
            }
            // Runs for each new non-null scrollToMoveIndex; resetting it to null does nothing, and
            // passing the same index twice in a row does not scroll again because the effect key
            // is unchanged.
            LaunchedEffect(scrollToMoveIndex) {
                if (scrollToMoveIndex != null) {
                    lazyListState.animateScrollToItem(scrollToMoveIndex)
                }
            }

            OxScrollableLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
            ) {
                // departmentKey must be unique across viewContactList, since Compose rejects
                // duplicate lazy keys. The key also keeps per-item remembered state with its
                // department when the list reorders.
                // The item content applies the query filter: in query mode a department shows only
                // when it matches, has members or leads to a shown one.
                items(
                    count = viewContactList.size,
                    key = { index -> viewContactList[index].departmentKey },
                ) { index ->
                    OrganizationListItemContent(
                        viewContactList, mode, matchEmptyDepartment, showDepartmentTree, checkedDepartmentIds, onToggle,
                        selected, disabledCheckEmails, onClickItem, isPickerMode, isChecked, onCheckedChange,
                        onCollapseAllClicked, onExpandAllClicked, onRefreshClicked, onCheckAllClicked, isEnabledDepartmentCheckBox
                    )(this, index)
                }
            }
        }
    }
}

/**
 * Draws one department header followed, when it is expanded, by one row per member; the index
 * matters only because the row at index 0 carries the more menu with collapse, expand and refresh
 * actions.
 */
@Composable
internal fun OrganizationItemView(
    item: OrganizationUserBridge,
    index: Int,
    onToggle: (OrganizationDepartmentWithMetaData) -> Unit,
    selected: String?,
    disabledCheckEmails: List<String>,
    onClickItem: (OrganizationUser, OrganizationDepartmentWithMetaData) -> Unit,
    isPickerMode: Boolean = false,
    isChecked: (String) -> Boolean,
    isDepartmentChecked: Boolean = false,
    isEnabledDepartmentCheckBox: suspend (OrganizationUserBridge) -> Boolean = { true },
    onCheckedChange: (Boolean, String, String) -> Unit,
    onCollapseAllClicked: () -> Unit,
    onExpandAllClicked: () -> Unit,
    onRefreshClicked: () -> Unit,
    onCheckAllClicked: (Boolean, OrganizationDepartmentWithMetaData) -> Unit
) {
    if (isPickerMode) {
        // Starts enabled so the checkbox is usable until the suspend check below returns.
        var enabledCheckBox by remember {
            mutableStateOf(true)
        }

        // Re-queried whenever the department key changes; the suspend call may take time, and its
        // result then replaces the initial true.
        LaunchedEffect(item.departmentKey) {
            enabledCheckBox = isEnabledDepartmentCheckBox(item)
        }

        // Check-all sends the opposite of the current department check state, so a checked
        // department asks to uncheck all and an unchecked one asks to check all.
        OrganizationDepartmentPickerView(
            department = item.department,
            totalCount = item.department.totalCount,
            isChecked = isDepartmentChecked,
            showCheckBox = true,
            enabledCheckBox = enabledCheckBox,
            showMoreMenu = (index == 0),
            depthProvider = {
                item.depth
            },
            onToggle = onToggle,
            onCheckAllClicked = {
                onCheckAllClicked(!isDepartmentChecked, it)
            },
            onCollapseAllClicked = onCollapseAllClicked,
            onExpandAllClicked = onExpandAllClicked,
            onRefreshClicked = onRefreshClicked
        )
    } else {
        // Only the first row (index 0) shows the more menu.
        OrganizationDepartmentView(
            department = item.department,
            totalCount = item.department.totalCount,
            showMoreMenu = index == 0,
            depthProvider = {
                item.depth
            },
            onToggle = onToggle,
            onCollapseAllClicked = onCollapseAllClicked,
            onExpandAllClicked = onExpandAllClicked,
            onRefreshClicked = onRefreshClicked
        )
    }

    // Expand 되어 있지 않다면 이곳까지 listing 하지 않는다.
    if (item.department.expanded) {
        // Member rows are emitted inside this department's lazy item, so the number of members
        // does not change the list's item indices.
        item.members.forEachIndexed { memberIndex, member ->
            val stableKey = item.generateKeyForMemberAtIndex(memberIndex)
            // Keying each row by the key the bridge generates for that index lets Compose keep row
            // state attached to that key rather than to the row's position.
            key(stableKey) {
                // A member is checkable unless its first email address is in disabledCheckEmails;
                // a member with no emails looks up null, which a list of strings never contains,
                // so it stays checkable. Selection compares userId with selected in both modes.
                if (isPickerMode) {
                    // A member without emails is never checked.
                    OrganizationUserPickerView(
                        user = member,
                        department = item.department,
                        isSelected = (member.userId == selected),
                        checkable = !disabledCheckEmails.contains(member.emails.firstOrNull()?.address),
                        onClick = onClickItem,
                        widthFetcher = {
                            item.depth
                        },
                        isPickerMode = isPickerMode,
                        isChecked = member.emails.firstOrNull()?.let { isChecked(it.address) } == true,
                        onCheckedChange = onCheckedChange
                    )
                } else {
                    // The browse row still receives the check state and change callback, computed
                    // as in picker mode, though isPickerMode is false here.
                    OrganizationUserView(
                        user = member,
                        department = item.department,
                        isSelected = (member.userId == selected),
                        onClick = onClickItem,
                        widthFetcher = {
                            item.depth
                        },
                        isPickerMode = isPickerMode,
                        isChecked = member.emails.firstOrNull()?.let { isChecked(it.address) } == true,
                        onCheckedChange = onCheckedChange
                    )
                }
            }
        }
    }
}
