/*
 * Keeps a contact form's fields as string flows and turns them into repository writes. save builds
 * a Contact from the trimmed fields and takes one of three paths: a personal folder gets a new
 * contact, an existing shared contact is replaced under its own id, and a new shared contact is
 * first checked for duplicates. When duplicates are found, their stored details are loaded before
 * the list is published, and a later onCreateNew, onMerge or onReplace saves with the matching
 * mode. Every write runs through the private launcher, which raises the saving flag and turns any
 * exception into the error text.
 */
package so.rework.app.ui.screens.contacts.editor

import com.ninefolders.hd3.domain.entity.ContactEntity
import com.ninefolders.hd3.domain.model.contact.ContactField
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.NavigationFolder
import com.ninefolders.hd3.domain.repository.ContactRepository
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import com.ninefolders.hd3.domain.repository.SaveContactMode
import com.rework.foundation.model.customercontact.CustomerContactListUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import so.rework.app.ui.model.contacts.PersonalContactFolder

/**
 * Writes a new contact (a shared one, or one of a personal [folder]) or edits the shared [contact].
 * Saving a new shared contact first asks for contacts with the same name or address; when there
 * are some, [duplicates] holds them until the user creates a new one, merges, replaces or cancels.
 */
class ContactEditorComponent(
    val folder: NavigationFolder,
    val contact: Contact?,
    private val scope: CoroutineScope,
    private val customerContactRepository: CustomerContactRepository,
    private val contactRepository: ContactRepository,
    private val onClose: () -> Unit,
    private val onShowContact: (Contact) -> Unit = {},
) {
    // Each field starts from the contact being edited, or blank for a new one; the dialog writes
    // every keystroke straight into these flows.
    val name = MutableStateFlow(contact?.displayName.orEmpty())
    val email = MutableStateFlow(contact?.primaryEmail.orEmpty())
    val company = MutableStateFlow(contact?.company.orEmpty())
    val department = MutableStateFlow(contact?.department.orEmpty())
    val jobTitle = MutableStateFlow(contact?.jobTitle.orEmpty())

    // null means no duplicates dialog; any list, including the single user left by onSelectUser,
    // keeps it open.
    private val _duplicates = MutableStateFlow<List<CustomerContactListUser>?>(null)
    val duplicates: StateFlow<List<CustomerContactListUser>?> = _duplicates.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    // Filled by save together with the duplicates and keyed by each duplicate's id;
    // getContactEntity reads from it.
    private var entities: Map<String, ContactEntity> = emptyMap()

    val isPersonal: Boolean get() = folder is PersonalContactFolder

    // Blank fields become null after trimming, and the email list holds at most one address. For
    // example, a name of "  Ann " gives "Ann", and an email made only of spaces gives an empty
    // list. A new contact starts from an empty server id.
    private fun edited(): Contact = (contact ?: Contact(serverId = "", displayName = null, emailList = emptyList())).copy(
        displayName = name.value.trim().ifEmpty { null },
        emailList = listOfNotNull(email.value.trim().ifEmpty { null }?.let { ContactField.EmailAddress(it) }),
        company = company.value.trim().ifEmpty { null },
        department = department.value.trim().ifEmpty { null },
        jobTitle = jobTitle.value.trim().ifEmpty { null },
    )

    // saving stays true while block runs, and finally clears it even when block throws. A failure
    // shows the exception's message, or its toString when there is no message.
    private fun launch(block: suspend () -> Unit) {
        scope.launch {
            _saving.value = true
            try {
                block()
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                _saving.value = false
            }
        }
    }

    fun save() = launch {
        val edited = edited()
        when {
            // With neither a name nor an email, nothing is written and the dialog stays open.
            edited.displayName == null && edited.emailList.isEmpty() -> return@launch
            folder is PersonalContactFolder -> {
                // Only the name, email and company reach a personal folder; an empty primary email
                // is passed as null.
                contactRepository.createContact(folder.id, edited.displayName, edited.primaryEmail.ifEmpty { null }, edited.company)
                onClose()
            }
            // Editing an existing shared contact replaces it under its own server id, with no
            // duplicate check.
            contact != null -> {
                customerContactRepository.save(edited, SaveContactMode.Replace, contact.serverId)
                onClose()
            }
            else -> {
                // With no match the contact is saved as new and the editor closes; otherwise it
                // stays open and shows the duplicates.
                val found = customerContactRepository.findDuplicates(edited)
                if (found.isEmpty()) {
                    customerContactRepository.save(edited, SaveContactMode.New)
                    onClose()
                } else {
                    // The repository is asked once per duplicate, before the list is published, so
                    // the entities are ready by the time the dialog draws.
                    entities = found.associate { it.id to customerContactRepository.getContactEntity(it.id) }
                    _duplicates.value = found
                }
            }
        }
    }

    /** The stored detail of a duplicate (loaded with the duplicates). */
    fun getContactEntity(user: CustomerContactListUser): ContactEntity =
        entities[user.id] ?: ContactEntity(user.id, user.name, user.emails.orEmpty().map { com.ninefolders.hd3.domain.entity.ContactEmailEntity(it.email) })

    // Saves the fields as they are now, with the target's id (null for New). If the save throws,
    // the duplicates are not cleared, so the duplicates dialog comes back once the error is
    // dismissed.
    private fun saveAs(mode: SaveContactMode, target: CustomerContactListUser?) = launch {
        customerContactRepository.save(edited(), mode, target?.id)
        _duplicates.value = null
        onClose()
    }

    fun onCreateNew() = saveAs(SaveContactMode.New, null)
    fun onMerge(user: CustomerContactListUser) = saveAs(SaveContactMode.Merge, user)
    fun onReplace(user: CustomerContactListUser) = saveAs(SaveContactMode.Replace, user)

    /** Narrows the duplicates to [user], so merge and replace act on it. */
    fun onSelectUser(user: CustomerContactListUser) {
        // The single user left in the list is the one a later merge or replace is meant for.
        _duplicates.value = listOf(user)
    }

    // Builds a Contact from the stored entity, or from the list entry when none was loaded, and
    // passes it to onShowContact.
    fun onShowContactDetails(user: CustomerContactListUser) {
        val entity = getContactEntity(user)
        onShowContact(
            Contact(entity.serverId, entity.displayName, entity.emails.map { ContactField.EmailAddress(it.emailAddress) },
                company = entity.company, department = entity.department, jobTitle = entity.jobTitle)
        )
    }

    fun onCancelDuplicates() {
        _duplicates.value = null
    }

    fun onDismissError() {
        _error.value = null
    }

    fun onCancel() = onClose()
}
