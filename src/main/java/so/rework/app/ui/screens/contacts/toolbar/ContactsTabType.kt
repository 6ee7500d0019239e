package so.rework.app.ui.screens.contacts.toolbar

import org.jetbrains.compose.resources.StringResource

/** The two tabs of the contacts toolbar: the company's contacts and the accounts' own. */
enum class ContactsTabType { Company, Personal }

/** One tab of the contacts toolbar. */
interface ContactsTabTypeMenu {
    val titleResource: StringResource
    val tabType: ContactsTabType
}
