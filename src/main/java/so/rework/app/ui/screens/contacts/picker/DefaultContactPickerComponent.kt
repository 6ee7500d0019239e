/*
 * Holds the state shared by the two picker tabs: the current tab, the search query and one map of
 * checked addresses to names. The same query flow and checked map are handed to both child
 * pickers, so a person checked in one tab stays checked in the other, and a query typed once
 * filters both. onDone filters the map and hands Person values to onPicked, and onCancel only
 * calls onDismiss.
 */
package so.rework.app.ui.screens.contacts.picker

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.contacts.picker.customer.DefaultCustomerContactPickerComponent
import so.rework.app.ui.screens.contacts.picker.organizationchart.DefaultOrganizationChartPickerComponent

/**
 * Picks people (e.g. to share a calendar with) from the customer contacts and the organization
 * chart; both tabs check into one list. [disabledEmails] cannot be picked (e.g. people already
 * invited). Done hands the checked people to [onPicked].
 */
class DefaultContactPickerComponent(
    componentContext: ComponentContext,
    disabledEmails: List<String> = emptyList(),
    private val onPicked: (List<Person>) -> Unit,
    private val onDismiss: () -> Unit,
    customerContactRepository: CustomerContactRepository = ServiceLocator.customerContactRepository,
    organizationRepository: OrganizationRepository = ServiceLocator.organizationRepository,
) : ComponentContext by componentContext {
    enum class Tab { Customer, Organization }

    /**
     * Essenty's lifecycle coroutineScope is cancelled when this component is destroyed, which also
     * stops the child pickers' collectors.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    /**
     * Keys are email addresses and values are the names they were checked with; a name can be
     * null.
     */
    private val checked = MutableStateFlow<Map<String, String?>>(emptyMap())
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _tab = MutableStateFlow(Tab.Customer)
    val tab: StateFlow<Tab> = _tab.asStateFlow()

    val customerPicker = DefaultCustomerContactPickerComponent(scope, customerContactRepository, query, checked)
    /**
     * Only the organization picker receives the disabled addresses; in the customer tab they can
     * still be checked, and onDone drops them.
     */
    val organizationPicker = DefaultOrganizationChartPickerComponent(scope, organizationRepository, query, checked).also {
        it.updateDisabledCheckEmails(disabledEmails)
    }
    private val disabled = disabledEmails.toSet()

    /** The checked people, in the order they were checked. */
    val checkedPeople: StateFlow<Map<String, String?>> = checked.asStateFlow()

    fun onQueryChange(text: String) {
        _query.value = text
    }

    fun onSelectTab(tab: Tab) {
        _tab.value = tab
    }

    /**
     * Disabled addresses are removed here. For example, {a@x→"Ann", b@x→null} with b@x disabled
     * gives [Person("Ann", "a@x")].
     */
    fun onDone() = onPicked(checked.value.filterKeys { it !in disabled }.map { (email, name) -> Person(name, email) })

    fun onCancel() = onDismiss()
}
