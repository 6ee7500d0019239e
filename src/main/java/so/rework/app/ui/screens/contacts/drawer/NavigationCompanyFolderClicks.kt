package so.rework.app.ui.screens.contacts.drawer

import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel

/** Selects a top-level company folder and closes the drawer. */
internal class NavigationCompanyFolderSelected(
    private val component: NavigationCompanyDrawerComponent,
    private val folder: CompanyContactFolderWithLabel,
    private val closeDrawer: () -> Unit,
) : (CompanyContactFolderWithLabel) -> Unit {
    override fun invoke(selected: CompanyContactFolderWithLabel) {
        component.onItemSelected(folder)
        closeDrawer()
    }
}

/** Selects a folder under the customer-contacts root and closes the drawer. */
internal class NavigationCompanyChildFolderSelected(
    private val component: NavigationCompanyDrawerComponent,
    private val folder: CompanyContactFolderWithLabel,
    private val closeDrawer: () -> Unit,
) : (CompanyContactFolderWithLabel) -> Unit {
    override fun invoke(selected: CompanyContactFolderWithLabel) {
        component.onItemSelected(folder)
        closeDrawer()
    }
}

/** Opens or closes the labels under the Category root; the drawer stays open. */
internal class NavigationCompanyCategoryToggle(
    private val component: NavigationCompanyDrawerComponent,
    private val folder: CompanyContactFolderWithLabel,
) : () -> Unit {
    override fun invoke() = component.onToggleCustomerContactLabels()
}

/** Opens or closes the folders under the customer-contacts root; the drawer stays open. */
internal class NavigationCompanyRootFolderClick(
    private val component: NavigationCompanyDrawerComponent,
    private val folder: CompanyContactFolderWithLabel,
) : () -> Unit {
    override fun invoke() = component.onToggleCustomerContacts()
}
