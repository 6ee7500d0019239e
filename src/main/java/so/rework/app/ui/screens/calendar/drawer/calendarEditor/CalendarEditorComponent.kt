/*
 * Backs the dialog that edits one calendar: its name, colour, removal and the users it is shared
 * with. The calendar is followed live from repository.calendars, and the sharing rows, owner and
 * access level come from it. The typed name and colour are kept apart from the calendar until
 * Save. Every server call goes through send, which marks either the whole dialog or one user's row
 * as loading, shows a MessagingException's message and calls onDone only on success. A contact
 * picker in a Decompose slot passes people to invite, which shares the calendar with each of them
 * at view access.
 */
package so.rework.app.ui.screens.calendar.drawer.calendarEditor

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.CalendarRepository
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import so.rework.app.ui.screens.contacts.picker.DefaultContactPickerComponent

interface CalendarEditorComponent : UserActionDialogComponent {
    /** The contact picker of the invite button. */
    val dialog: Value<ChildSlot<*, Any>>
    val calendarName: StateFlow<String>
    val calendarColor: StateFlow<Int>
    /** The users the calendar is shared with; null until known. */
    val shareUsers: StateFlow<List<ShareUserInfo>?>
    val loadingState: StateFlow<Boolean>
    /** The owner of a calendar shared with this account. */
    val owner: StateFlow<ShareUserInfo?>
    /** This account's access to a calendar shared with it. */
    val accessLevel: StateFlow<InviteAccessLevel?>

    /** True while the name or colour differ from the saved ones. */
    fun isChanged(): StateFlow<Boolean>
    /** True for a calendar another user shares with this account. */
    fun isShared(): StateFlow<Boolean>

    fun onDismissClicked()
    fun onRemoveCalendar()
    fun onSave()
    fun onNameChange(name: String)
    fun onColorChange(color: Int)
    fun onShareUserChange(user: ShareUserInfo)
    fun onStopSharing(user: ShareUserInfo)
    fun onInvite()
}

/**
 * Renames, recolours, removes and shares calendar [calendarId]. Name and colour are sent on Save;
 * each sharing change is sent at once, with its row loading meanwhile.
 */
class DefaultCalendarEditorComponent(
    componentContext: ComponentContext,
    private val repository: CalendarRepository,
    private val calendarId: Long,
    private val onDismiss: () -> Unit,
    userActionDialog: UserActionDialogComponent = DefaultUserActionDialogComponent(),
) : CalendarEditorComponent, UserActionDialogComponent by userActionDialog, ComponentContext by componentContext {
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    /**
     * Seeded with the calendar's current value, so saved is known as soon as the component is
     * built. It becomes null once the calendar is no longer in the list.
     */
    private val calendar = repository.calendars.map { list -> list.firstOrNull { it.id == calendarId } }
        .stateIn(scope, SharingStarted.Eagerly, repository.calendars.value.firstOrNull { it.id == calendarId })
    private val saved: CalendarEntity? get() = calendar.value

    /**
     * The fields start from the saved calendar, or from empty text and the first colour when it is
     * missing. Later repository emissions do not overwrite what the user typed.
     */
    private val _calendarName = MutableStateFlow(saved?.name ?: "")
    override val calendarName: StateFlow<String> = _calendarName.asStateFlow()
    private val _calendarColor = MutableStateFlow(saved?.color ?: calendarColors.first())
    override val calendarColor: StateFlow<Int> = _calendarColor.asStateFlow()
    private val _loadingState = MutableStateFlow(false)
    override val loadingState: StateFlow<Boolean> = _loadingState.asStateFlow()
    /**
     * Emails of users whose sharing request is still running; their rows show as loading.
     */
    private val loadingUsers = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Null while the calendar or its share list is missing; each row's isLoading follows
     * loadingUsers.
     */
    override val shareUsers: StateFlow<List<ShareUserInfo>?> = combine(calendar, loadingUsers) { c, loading ->
        c?.shareUsers?.map { ShareUserInfo.of(it, isOwner = false).copy(isLoading = it.emailAddress in loading) }
    }.stateIn(scope, SharingStarted.Eagerly, null)
    override val owner: StateFlow<ShareUserInfo?> = calendar.map { c -> c?.owner?.let { ShareUserInfo.of(it, isOwner = true) } }
        .stateIn(scope, SharingStarted.Eagerly, null)
    override val accessLevel: StateFlow<InviteAccessLevel?> = calendar.map { it?.owner?.accessLevel }
        .stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * The typed name is trimmed before the comparison, so added spaces alone are not a change.
     * With no calendar the result is false.
     */
    private val changed = combine(calendar, _calendarName, _calendarColor) { c, name, color ->
        c != null && (c.name != name.trim() || c.color != color)
    }.stateIn(scope, SharingStarted.Eagerly, false)
    /**
     * A calendar counts as shared with this account when it has an owner. The initial value comes
     * from saved, so it is correct before the first emission.
     */
    private val shared = calendar.map { it?.owner != null }.stateIn(scope, SharingStarted.Eagerly, saved?.owner != null)

    private val pickerNavigation = SlotNavigation<Unit>()
    /**
     * disabledEmails is read from saved when the picker component is created, so people the
     * calendar is already shared with cannot be picked again.
     */
    override val dialog: Value<ChildSlot<*, Any>> = childSlot(
        source = pickerNavigation,
        serializer = null,
        key = "contactPicker",
        handleBackButton = true,
    ) { _, context ->
        DefaultContactPickerComponent(
            componentContext = context,
            disabledEmails = saved?.shareUsers?.map { it.emailAddress }.orEmpty(),
            onPicked = { people ->
                pickerNavigation.dismiss()
                people.forEach { invite(it.emailAddress, it.name ?: "") }
            },
            onDismiss = { pickerNavigation.dismiss() },
        )
    }

    override fun isChanged(): StateFlow<Boolean> = changed

    override fun isShared(): StateFlow<Boolean> = shared

    override fun onDismissClicked() = onDismiss()

    override fun onNameChange(name: String) {
        _calendarName.value = name
    }

    override fun onColorChange(color: Int) {
        _calendarColor.value = color
    }

    /**
     * A null user marks the whole dialog as busy, as save and remove do; an email marks only that
     * user's row. onDone runs only when block finishes without throwing.
     */
    private fun send(block: suspend () -> Unit, user: String? = null, onDone: () -> Unit = {}) {
        if (user == null) _loadingState.value = true else loadingUsers.value += user
        scope.launch {
            try {
                block()
                onDone()
            } catch (e: MessagingException) {
                // The message dialog is awaited, so the loading mark stays until the user closes
                // it and finally runs.
                showUserActionDialogAndWait(DialogInfo(title = null, text = StringValue.String(e.message ?: "The server refused the change"), negative = null))
            } finally {
                // Clears the mark after success, after a refusal and after any other exception.
                if (user == null) _loadingState.value = false else loadingUsers.value -= user
            }
        }
    }

    override fun onSave() {
        // A blank name is not sent; on success onDismiss closes the dialog.
        if (_calendarName.value.isBlank()) return
        send({ repository.updateCalendar(calendarId, _calendarName.value.trim(), _calendarColor.value) }, onDone = onDismiss)
    }

    override fun onRemoveCalendar() {
        scope.launch {
            // Asks for confirmation with the calendar's name as the title. Only Ok sends the
            // deletion, and any other answer leaves the calendar in place.
            val answer = showUserActionDialogAndWait(
                DialogInfo(title = StringValue.String(saved?.name), text = StringValue.String("Remove this calendar and its events?"))
            )
            if (answer == DialogUserAction.Ok) send({ repository.deleteCalendar(calendarId) }, onDone = onDismiss)
        }
    }

    /**
     * The change goes out at once with the user's email as the loading key, so only that row
     * waits.
     */
    override fun onShareUserChange(user: ShareUserInfo) =
        send({ repository.updateShare(calendarId, user.emailAddress, user.accessLevel) }, user.emailAddress)

    override fun onStopSharing(user: ShareUserInfo) =
        send({ repository.stopSharing(calendarId, user.emailAddress) }, user.emailAddress)

    override fun onInvite() = pickerNavigation.activate(Unit)

    /**
     * Each picked person is invited separately at view access; a missing name is sent as empty
     * text.
     */
    private fun invite(email: String, name: String) =
        send({ repository.shareCalendar(calendarId, email, name, InviteAccessLevel.VIEW) }, email)
}
