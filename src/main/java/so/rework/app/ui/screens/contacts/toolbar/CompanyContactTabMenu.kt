/*
 * Supplies the company contacts tab entry, pairing the company title string resource with
 * ContactsTabType.Company for the contacts toolbar's tab list.
 */
package so.rework.app.ui.screens.contacts.toolbar

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.format_company
import org.jetbrains.compose.resources.StringResource

class CompanyContactTabMenu : ContactsTabTypeMenu {
    override val titleResource: StringResource
        get() = Res.string.format_company

    override val tabType: ContactsTabType
        get() = ContactsTabType.Company
}
