/*
 * Turns a repository organization chart into flat list rows for a lazy list. The search query
 * drives the mode and a rebuild, load fetches the chart in the background, and the expand,
 * collapse and toggle calls change the set of open departments before rebuilding. Every rebuild
 * replaces viewContactList with a new list built from the chart, the current mode and that open
 * set. Nothing is shown until a chart has loaded once, because rebuild returns early while chart
 * is null.
 */
package so.rework.app.ui.screens.contacts.list.organization

import com.ninefolders.hd3.domain.repository.OrganizationChart
import com.ninefolders.hd3.domain.repository.OrganizationChartMode
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import com.rework.foundation.model.organizationchart.OrganizationDepartmentWithMetaData
import com.rework.foundation.model.organizationchart.OrganizationUserBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The organization chart as rows: each visible department (depth-first, children under an
 * expanded parent) with its own members. In query mode every department is open and only the
 * members matching the query are listed. Shared by the pane's chart and the chart picker.
 */
open class OrganizationChartTree(
    protected val scope: CoroutineScope,
    private val repository: OrganizationRepository,
    query: StateFlow<String>,
) {
    /**
     * Each row is one department with its filtered members; a department with no matching members
     * still gets a row.
     */
    private val _viewContactList = MutableStateFlow<List<OrganizationUserBridge>>(emptyList())
    val viewContactList: StateFlow<List<OrganizationUserBridge>> = _viewContactList.asStateFlow()
    private val _mode = MutableStateFlow<OrganizationChartMode>(OrganizationChartMode.All)
    val mode: StateFlow<OrganizationChartMode> = _mode.asStateFlow()
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * The row index of the last toggled department, so the view can keep it in sight; it is set to
     * 0 on collapseAll.
     */
    private val _scrollToMoveIndex = MutableStateFlow(0)
    val scrollToMoveIndex: StateFlow<Int> = _scrollToMoveIndex.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    /** Why the chart could not be loaded, or null. */
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * This only changes on a successful load, so a failed refresh keeps the previous chart on
     * screen next to the error.
     */
    protected var chart: OrganizationChart? = null
    /**
     * This stays null until the first rebuild with a chart, which then opens only the root
     * departments; collapseAll later sets it empty rather than null, so the roots stay closed.
     */
    private var expanded: Set<String>? = null

    init {
        // A StateFlow emits its current value at once, so the mode is set before the first load
        // finishes; query changes that arrive before a chart exists are dropped by rebuild's early
        // return.
        query.onEach { q ->
            _mode.value = if (q.isBlank()) OrganizationChartMode.All else OrganizationChartMode.Query(q.trim())
            rebuild()
        }.launchIn(scope)
        load(refresh = false)
    }

    private fun load(refresh: Boolean) {
        _isLoading.value = true
        scope.launch {
            try {
                chart = repository.getOrganizationChart(refresh)
                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            }
            _isLoading.value = false
            // Rebuilding after both success and failure lets the rows follow a new chart, or stay
            // on the old one.
            rebuild()
        }
    }

    /** The departments under [serverId], itself included. */
    protected fun subtree(serverId: String): Set<String> {
        val departments = chart?.departments.orEmpty()
        val result = mutableSetOf(serverId)
        var added = true
        // This repeats until a pass adds nothing. With A as root, B under A and C under B,
        // subtree("A") adds B on pass 1, C on pass 2, then stops on pass 3 with {A, B, C}.
        while (added) {
            added = departments.filter { it.parentServerId in result && it.serverId !in result }.map { it.serverId }.let { result.addAll(it) }
        }
        return result
    }

    private fun rebuild() {
        val chart = chart ?: return
        // Roots are departments with no parent, or whose parent id is not in the chart, so
        // departments whose parent is missing still appear at the top.
        val roots = chart.departments.filter { d -> d.parentServerId == null || chart.departments.none { it.serverId == d.parentServerId } }
        val open = expanded ?: roots.map { it.serverId }.toSet().also { expanded = it }
        val mode = _mode.value
        // The query was trimmed when the mode was set and is lowercased here, so matching ignores
        // case. For example, "Ann" matches "joanna@x".
        val text = (mode as? OrganizationChartMode.Query)?.query?.lowercase()
        val rows = mutableListOf<OrganizationUserBridge>()
        fun visit(id: String, name: String, parents: List<String>) {
            val isOpen = text != null || id in open
            val members = chart.members.filter { it.departmentId == id }.filter { m ->
                text == null || m.displayName.lowercase().contains(text) || m.emails.any { it.address.lowercase().contains(text) }
            }
            // The total counts every member of the whole subtree and ignores the query, so a
            // department can show 12 while listing no members.
            val total = chart.members.count { it.departmentId in subtree(id) }
            rows += OrganizationUserBridge(OrganizationDepartmentWithMetaData(id, name, parents, total, isOpen), members, parents.size)
            // Children are visited right after their parent, which gives depth-first order;
            // parents grows by one id per level, and its size is the row's depth.
            if (isOpen) chart.departments.filter { it.parentServerId == id }.forEach { visit(it.serverId, it.name, parents + id) }
        }
        roots.forEach { visit(it.serverId, it.name, emptyList()) }
        _viewContactList.value = rows
    }

    /** True when the department's own name matches the query (it is shown even without matching members). */
    fun matchEmptyDepartment(it: OrganizationUserBridge, mode: OrganizationChartMode): Boolean =
        mode is OrganizationChartMode.Query && it.department.name.contains(mode.query, ignoreCase = true)

    fun onToggleDepartment(department: OrganizationDepartmentWithMetaData) {
        val open = expanded.orEmpty()
        expanded = if (department.serverId in open) open - department.serverId else open + department.serverId
        // The index is looked up in the rows from before the rebuild; a department that is not
        // found gives -1, which becomes 0.
        _scrollToMoveIndex.value = _viewContactList.value.indexOfFirst { it.departmentKey == department.serverId }.coerceAtLeast(0)
        rebuild()
    }

    fun collapseAll() {
        expanded = emptySet()
        _scrollToMoveIndex.value = 0
        rebuild()
    }

    fun expandAll() {
        // Every department is opened, including the ones currently hidden under closed parents.
        expanded = chart?.departments.orEmpty().map { it.serverId }.toSet()
        rebuild()
    }

    fun refreshOrganizationChart() = load(refresh = true)
}
