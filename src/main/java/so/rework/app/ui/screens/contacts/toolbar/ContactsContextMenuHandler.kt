/*
 * Lists the contact actions a contacts context menu can invoke: adding and editing, single, bulk
 * and people deletion through dialogs, favorite toggles, restoring from trash and emptying it.
 */
package so.rework.app.ui.screens.contacts.toolbar

import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.People

interface ContactsContextMenuHandler {
    fun addContact()
    fun editContact(contact: Contact)
    fun showDeleteContactDialog(contact: Contact)
    fun showDeleteMultiContactDialog(contacts: List<Contact>)
    fun showDeletePeopleDialog(people: People)
    /**
     * Takes no contact argument, so which contacts it deletes is not passed through this
     * interface.
     */
    fun deleteContact()
    fun confirmDeleteContactDialog()
    fun onFavorite(contact: Contact, favorite: Boolean)
    fun onFavoriteBulk(contacts: List<Contact>, favorite: Boolean)
    fun updatedFavorite(contact: Contact, updateFavorite: Boolean)
    fun updatedFavoriteBulk(updateFavorite: Boolean, contact: List<Contact>)
    fun onRecovery()
    fun restoreContact(contact: Contact)
    fun restoreContactBulk(contacts: List<Contact>)
    fun onEmptyTrash()
}
