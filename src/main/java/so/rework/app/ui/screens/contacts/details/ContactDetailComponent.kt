package so.rework.app.ui.screens.contacts.details

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.ui.screens.contacts.list.ContactItem

/** The detail of one contact: the pane's detail column, or a dialog (e.g. from a mail's sender). */
interface ContactDetailComponent {
    val contact: StateFlow<ContactItem?>

    fun show(item: ContactItem?)
    fun onDismiss()
}

class DefaultContactDetailComponent(
    item: ContactItem? = null,
    private val onDismissed: () -> Unit = {},
) : ContactDetailComponent {
    private val _contact = MutableStateFlow(item)
    override val contact: StateFlow<ContactItem?> = _contact.asStateFlow()

    override fun show(item: ContactItem?) {
        _contact.value = item
    }

    override fun onDismiss() = onDismissed()
}
