/*
 * Backs the dialog that creates a calendar. It holds the typed name, the chosen colour and a
 * loading flag, and sends them to the repository for accountId. canCreate is derived from the name
 * and the loading flag, so creating is off while a request runs. onCreateCalendarFolder sets
 * loading, calls createCalendar in a lifecycle scope and closes the dialog on success. A
 * MessagingException clears loading and shows its message through the delegated
 * UserActionDialogComponent.
 */
package so.rework.app.ui.screens.calendar.drawer.calendarEditor

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.repository.CalendarRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent

interface CalendarCreatorComponent : UserActionDialogComponent {
    val calendarName: StateFlow<String>
    val calendarColor: StateFlow<Int>
    /** True once a name is typed and while nothing is being sent. */
    val canCreate: StateFlow<Boolean>
    val loadingState: StateFlow<Boolean>

    fun onDismissClicked()
    fun onCreateCalendarFolder()
    fun onCalendarNameChanged(name: String)
    fun onCalendarColorChanged(color: Int)
}

/** Creates a calendar in account [accountId] on the server; a refusal is shown and the dialog stays open. */
class DefaultCalendarCreatorComponent(
    componentContext: ComponentContext,
    private val repository: CalendarRepository,
    private val accountId: Long,
    private val onDismiss: () -> Unit,
    userActionDialog: UserActionDialogComponent = DefaultUserActionDialogComponent(),
) : CalendarCreatorComponent, UserActionDialogComponent by userActionDialog, ComponentContext by componentContext {
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    private val _calendarName = MutableStateFlow("")
    override val calendarName: StateFlow<String> = _calendarName.asStateFlow()
    /**
     * The colour starts on the first calendar colour, so a colour is always set.
     */
    private val _calendarColor = MutableStateFlow(calendarColors.first())
    override val calendarColor: StateFlow<Int> = _calendarColor.asStateFlow()
    private val _loadingState = MutableStateFlow(false)
    override val loadingState: StateFlow<Boolean> = _loadingState.asStateFlow()
    /**
     * A name of only spaces counts as blank. The flow starts eagerly at false, so it has a value
     * before the two flows combine.
     */
    override val canCreate: StateFlow<Boolean> = combine(_calendarName, _loadingState) { name, loading -> name.isNotBlank() && !loading }
        .stateIn(scope, SharingStarted.Eagerly, false)

    override fun onDismissClicked() = onDismiss()

    override fun onCalendarNameChanged(name: String) {
        _calendarName.value = name
    }

    override fun onCalendarColorChanged(color: Int) {
        _calendarColor.value = color
    }

    override fun onCreateCalendarFolder() {
        // Repeats the canCreate rule, so a blank name or a second click during a request sends
        // nothing.
        if (_calendarName.value.isBlank() || _loadingState.value) return
        _loadingState.value = true
        scope.launch {
            try {
                // The name is trimmed only when sent. Loading stays true on success because the
                // dialog is dismissed.
                repository.createCalendar(accountId, _calendarName.value.trim(), _calendarColor.value)
                onDismiss()
            } catch (e: MessagingException) {
                _loadingState.value = false
                // Loading is cleared before the message is shown, so the fields work again while
                // the refusal is on screen.
                showUserActionDialogAndWait(DialogInfo(title = null, text = StringValue.String(e.message ?: "The calendar could not be created"), negative = null))
            }
        }
    }
}
