/*
 * Holds one account's mailbox settings for the settings screen. Each value is read once, at
 * construction, from the account, the stored AccountSettings and the folder repository, and is
 * then exposed as a StateFlow. Every setter goes through update, which replaces the in-memory
 * settings and writes them back before the matching flow is set. Role folders (sent, archive,
 * junk, trash) change through a folder picker held in a Decompose child slot: showFolderPicker
 * activates it, and a pick stores the folder id under its role and re-resolves that role's box.
 */
package so.rework.app.ui.screens.settings.accounts

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.ninefolders.hd3.domain.model.AccountSettings
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.SystemFolder
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.FolderRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.mail.folder.DefaultFolderPickerComponent
import so.rework.app.ui.screens.mail.folder.FolderPickerComponent

/**
 * Gmail's inbox categories: whether they are used and which ([options] bits: social 4, promotions
 * 8, updates 0x10, forums 0x20).
 */
data class InboxCategories(val use: Boolean, val options: Int) {
    /**
     * Kotlin's infix and binds tighter than !=, so this tests (options and 4) != 0. For options
     * 0x18 (24), social is false while promotions (8) and updates (0x10) are true.
     */
    fun hasSocial(): Boolean = options and 4 != 0
    fun hasPromotions(): Boolean = options and 8 != 0
    fun hasUpdates(): Boolean = options and 0x10 != 0
    fun hasForums(): Boolean = options and 0x20 != 0
}

interface AccountMailboxComponent {
    val isGmail: StateFlow<Boolean>
    val isEmailSyncEnabled: StateFlow<Boolean>
    val isEmailSyncAutomatically: StateFlow<Boolean>
    val isCalendarSyncEnabled: StateFlow<Boolean>
    val isCalendarSyncAutomatically: StateFlow<Boolean>
    val isContactSyncEnabled: StateFlow<Boolean>
    val isContactSyncAutomatically: StateFlow<Boolean>
    /** Minutes between mail syncs; 0 syncs only when asked. */
    val syncFrequencyValue: StateFlow<Int>
    val syncFrequencyOptions: List<Int>
    val inboxCategories: StateFlow<InboxCategories>
    val dialog: Value<ChildSlot<*, FolderPickerComponent>>
    /**
     * The type allows null, but the default implementation always supplies a SystemFolder, with
     * folderId -1 when the role has none.
     */
    val sentBox: StateFlow<SystemFolder?>
    val archiveBox: StateFlow<SystemFolder?>
    val junkBox: StateFlow<SystemFolder?>
    val trashBox: StateFlow<SystemFolder?>

    fun updateEmailSyncAutomatically(sync: Boolean)
    fun updateCalendarSyncAutomatically(sync: Boolean)
    fun updateContactSyncAutomatically(sync: Boolean)
    fun updateSyncFrequency(minutes: Int)
    fun updateInboxCategories(categories: InboxCategories)
    /** Opens the folder picker that chooses the folder of [folder]'s role. */
    fun showFolderPicker(title: String, folder: SystemFolder)
    /** Leaves [folder]'s role without a folder. */
    fun clearSystemFolder(folder: SystemFolder)
}

/**
 * One account's mailbox settings, kept in the preferences under the account's id. The system
 * folders are the folders of each role, or those the user chose instead.
 */
class DefaultAccountMailboxComponent(
    componentContext: ComponentContext,
    private val accountId: Long,
    private val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
    accountRepository: AccountRepository = ServiceLocator.accountRepository,
    private val folderRepository: FolderRepository = ServiceLocator.folderRepository,
) : AccountMailboxComponent, ComponentContext by componentContext {
    /**
     * Slot configuration for one picker session: the dialog title, the role's folder type and the
     * folder id to preselect.
     */
    private data class PickerConfig(val title: String, val type: Int, val folderId: Long)

    /**
     * May be null. Every use below goes through ?., so a missing account gives isGmail false and
     * true for all three *Enabled flags.
     */
    private val account = accountRepository.getAccount(accountId)
    /**
     * A var because update replaces it with each edited copy. systemFolder reads it, so it must be
     * declared before the box flows.
     */
    private var settings = preferenceRepository.getAccountSettings(accountId)

    override val isGmail: StateFlow<Boolean> = MutableStateFlow(account?.isGmailProtocolType == true)
    // A compliance account's mail sync is set by its organization.
    override val isEmailSyncEnabled: StateFlow<Boolean> = MutableStateFlow(account?.isCompliance != true)
    // IMAP carries no calendars or contacts.
    override val isCalendarSyncEnabled: StateFlow<Boolean> = MutableStateFlow(account?.isImap != true)
    override val isContactSyncEnabled: StateFlow<Boolean> = MutableStateFlow(account?.isImap != true)
    /**
     * Each *Automatically flow starts from the stored settings and changes only in its update
     * method, after the new value is stored.
     */
    private val _isEmailSyncAutomatically = MutableStateFlow(settings.emailSyncAutomatically)
    override val isEmailSyncAutomatically: StateFlow<Boolean> = _isEmailSyncAutomatically.asStateFlow()
    private val _isCalendarSyncAutomatically = MutableStateFlow(settings.calendarSyncAutomatically)
    override val isCalendarSyncAutomatically: StateFlow<Boolean> = _isCalendarSyncAutomatically.asStateFlow()
    private val _isContactSyncAutomatically = MutableStateFlow(settings.contactSyncAutomatically)
    override val isContactSyncAutomatically: StateFlow<Boolean> = _isContactSyncAutomatically.asStateFlow()
    private val _syncFrequencyValue = MutableStateFlow(settings.syncFrequency)
    override val syncFrequencyValue: StateFlow<Int> = _syncFrequencyValue.asStateFlow()
    /**
     * Minutes offered in the frequency menu. updateSyncFrequency stores any value it is given,
     * whether it is in this list or not.
     */
    override val syncFrequencyOptions: List<Int> = listOf(0, 5, 15, 30, 60)
    private val _inboxCategories = MutableStateFlow(InboxCategories(settings.useInboxCategories, settings.inboxCategoryOptions))
    override val inboxCategories: StateFlow<InboxCategories> = _inboxCategories.asStateFlow()

    private val _sentBox = MutableStateFlow(systemFolder(Folder.TYPE_SENT))
    override val sentBox: StateFlow<SystemFolder?> = _sentBox.asStateFlow()
    private val _archiveBox = MutableStateFlow(systemFolder(Folder.TYPE_ARCHIVE))
    override val archiveBox: StateFlow<SystemFolder?> = _archiveBox.asStateFlow()
    private val _junkBox = MutableStateFlow(systemFolder(Folder.TYPE_JUNK))
    override val junkBox: StateFlow<SystemFolder?> = _junkBox.asStateFlow()
    private val _trashBox = MutableStateFlow(systemFolder(Folder.TYPE_TRASH))
    override val trashBox: StateFlow<SystemFolder?> = _trashBox.asStateFlow()

    private val pickerNavigation = SlotNavigation<PickerConfig>()
    /**
     * serializer = null keeps the open picker out of saved state, and handleBackButton lets Back
     * dismiss it. The factory runs each time a PickerConfig is activated, so the folder list is
     * fetched fresh for every session.
     */
    override val dialog: Value<ChildSlot<*, FolderPickerComponent>> = childSlot(
        source = pickerNavigation,
        serializer = null,
        key = "folderPicker",
        handleBackButton = true,
    ) { config, _ ->
        // Only the account's own real folders can take a role.
        val folders = folderRepository.getFolders(accountId).filter { !it.isVirtualFolder }
        // A pick stores the chosen folder for config.type and closes the slot. Cancelling only
        // closes it, so the role keeps its folder.
        DefaultFolderPickerComponent(config.title, folders, config.folderId, onPicked = { folder ->
            setSystemFolder(config.type, folder.id)
            pickerNavigation.dismiss()
        }, onDismissed = { pickerNavigation.dismiss() })
    }

    /** The folder of [type]: the one chosen in the settings (-1 for none), else the account's own. */
    private fun systemFolder(type: Int): SystemFolder {
        // An entry of -1, as written by clearSystemFolder, is non-null, so it takes the getFolder
        // branch. Example: a mapping of TYPE_SENT to 42 resolves through getFolder(42), while an
        // unmapped type asks getFolderByType.
        val chosen = settings.systemFolders[type]
        val folder = if (chosen != null) folderRepository.getFolder(chosen) else folderRepository.getFolderByType(accountId, type)
        // With no folder found, the box carries id -1 and a null name.
        return SystemFolder(type, folder?.id ?: -1L, folder?.name)
    }

    /**
     * Every settings write goes through here, so the field and the stored preferences hold the
     * same AccountSettings.
     */
    private fun update(block: (AccountSettings) -> AccountSettings) {
        settings = block(settings)
        preferenceRepository.setAccountSettings(accountId, settings)
    }

    private fun setSystemFolder(type: Int, folderId: Long) {
        // Adding the pair replaces any earlier folder for this type. This must run before
        // systemFolder below, which reads the updated settings.
        update { it.copy(systemFolders = it.systemFolders + (type to folderId)) }
        // Sent, archive and junk map to their own flows; any other type, trash included, updates
        // the trash box.
        val box = when (type) {
            Folder.TYPE_SENT -> _sentBox
            Folder.TYPE_ARCHIVE -> _archiveBox
            Folder.TYPE_JUNK -> _junkBox
            else -> _trashBox
        }
        box.value = systemFolder(type)
    }

    override fun updateEmailSyncAutomatically(sync: Boolean) {
        update { it.copy(emailSyncAutomatically = sync) }
        _isEmailSyncAutomatically.value = sync
    }

    override fun updateCalendarSyncAutomatically(sync: Boolean) {
        update { it.copy(calendarSyncAutomatically = sync) }
        _isCalendarSyncAutomatically.value = sync
    }

    override fun updateContactSyncAutomatically(sync: Boolean) {
        update { it.copy(contactSyncAutomatically = sync) }
        _isContactSyncAutomatically.value = sync
        // Contact sync also announces the change on the global broker, carrying the account id,
        // the contacts provider authority and the new flag.
        cafe.adriel.broker.GlobalBroker.publish(
            com.ninefolders.hd3.domain.model.eventbus.EventNotification.UpdateSyncAutomatically(accountId, android.provider.ContactsContract.AUTHORITY, sync)
        )
    }

    override fun updateSyncFrequency(minutes: Int) {
        update { it.copy(syncFrequency = minutes) }
        _syncFrequencyValue.value = minutes
    }

    override fun updateInboxCategories(categories: InboxCategories) {
        update { it.copy(useInboxCategories = categories.use, inboxCategoryOptions = categories.options) }
        _inboxCategories.value = categories
        ServiceLocator.appChangeNotifier.notifyMailChanged(accountId)
    }

    override fun showFolderPicker(title: String, folder: SystemFolder) {
        // The role's current folderId is passed on for preselection; it is -1 when the role has no
        // folder.
        pickerNavigation.activate(PickerConfig(title, folder.type, folder.folderId))
    }

    /**
     * Stores -1 for the role, so its box then shows whatever getFolder(-1) returns instead of the
     * account's own folder of that type.
     */
    override fun clearSystemFolder(folder: SystemFolder) = setSystemFolder(folder.type, -1L)
}
