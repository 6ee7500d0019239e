/*
 * Shows the people picker as an alert dialog with a tab row, a search field and the active tab's
 * picker list. All state is read from DefaultContactPickerComponent: the tab, the query and the
 * checked people are collected as Compose state. Tab clicks, typing, OK and Cancel go back to the
 * component, which updates the flows and recomposes the dialog. Both tabs share the one search
 * field and the one checked list. The OK label shows how many entries are checked.
 */
package so.rework.app.ui.screens.contacts.picker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.customer_contacts
import app.rendavan.desktop.desktop.generated.resources.ok
import app.rendavan.desktop.desktop.generated.resources.organization_chart
import app.rendavan.desktop.desktop.generated.resources.pick_people
import app.rendavan.desktop.desktop.generated.resources.search_contacts
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.dialogs.OxBasicAlertDialog
import so.rework.app.ui.components.tabs.OxTab
import so.rework.app.ui.components.tabs.OxTabScrollableRow
import so.rework.app.ui.screens.contacts.picker.customer.CustomerContactPickerView
import so.rework.app.ui.screens.contacts.picker.organizationchart.OrganizationChartPickerView
import so.rework.app.ui.theme.RendaVanTheme

/** Picks people from the customer contacts or the organization chart; OK hands them over. */
@Composable
fun ContactPickerDialog(component: DefaultContactPickerComponent) {
    val tab by component.tab.collectAsState()
    val query by component.query.collectAsState()
    // checked.size counts every checked entry, so two checked people give the label "OK (2)".
    val checked by component.checkedPeople.collectAsState()
    OxBasicAlertDialog(
        title = stringResource(Res.string.pick_people),
        confirmText = "${stringResource(Res.string.ok)} (${checked.size})",
        onConfirmRequest = component::onDone,
        dismissText = stringResource(Res.string.cancel),
        onDismissRequest = component::onCancel,
        focusPrimaryButton = false,
    ) {
        Column {
            // selectedTabIndex uses the enum ordinal, and the tabs are emitted in the same entries
            // order, so the highlighted index matches the tab drawn at that position.
            OxTabScrollableRow(backgroundColor = RendaVanTheme.colorScheme.tabBackground, shape = RectangleShape, selectedTabIndex = tab.ordinal) {
                DefaultContactPickerComponent.Tab.entries.forEach { t ->
                    OxTab(
                        text = stringResource(if (t == DefaultContactPickerComponent.Tab.Customer) Res.string.customer_contacts else Res.string.organization_chart),
                        activeColor = RendaVanTheme.colorScheme.font007AFF,
                        inactiveColor = RendaVanTheme.colorScheme.font666666,
                        selected = t == tab,
                        onClick = { component.onSelectTab(t) },
                    )
                }
            }
            // The text goes to the component's single query, which both pickers observe, so
            // switching tabs keeps the search.
            OutlinedTextField(
                value = query,
                onValueChange = component::onQueryChange,
                placeholder = { Text(stringResource(Res.string.search_contacts)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("pickerSearch"),
            )
            // Both tabs draw into the same area with a fixed height of 360dp.
            Column(Modifier.fillMaxWidth().height(360.dp)) {
                when (tab) {
                    DefaultContactPickerComponent.Tab.Customer -> CustomerContactPickerView(component.customerPicker)
                    DefaultContactPickerComponent.Tab.Organization -> OrganizationChartPickerView(component.organizationPicker)
                }
            }
        }
    }
}
