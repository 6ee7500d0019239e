package so.rework.app.ui.screens.contacts.list

import so.rework.app.ui.screens.contacts.toolbar.ContactToolbarComponent

/** The list of the folder the contacts pane shows (customer, personal or organization chart). */
interface ContactListComponent {
    val toolbarComponent: ContactToolbarComponent
}

/** What the toolbar and the detail pane hold as the selected contact. */
interface ContactItem
