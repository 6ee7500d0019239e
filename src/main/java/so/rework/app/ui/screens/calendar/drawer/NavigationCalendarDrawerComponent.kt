/*
 * Drives the calendar drawer. It lists each account with its calendars, counts sharing invitations
 * per account, tracks which accounts are collapsed and opens dialogs for invitations, creating a
 * calendar or editing one. The account list and the invitation counts are rebuilt whenever the
 * account repository, the calendar repository or the collapsed set emits. All dialogs share one
 * Decompose slot, so activating one replaces any open dialog. Each dialog component gets a dismiss
 * callback that empties the slot.
 */
package so.rework.app.ui.screens.calendar.drawer

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.CalendarRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import so.rework.app.ui.model.calendar.AccountCalendarFolder
import so.rework.app.ui.model.calendar.CalendarFolderWithLabel
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.DefaultCalendarCreatorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.DefaultCalendarEditorComponent
import so.rework.app.ui.screens.calendar.drawer.invitation.CalendarInvitationComponent
import java.time.LocalDate

interface NavigationCalendarDrawerComponent {
    /** The open dialog: invitations, a new calendar or a calendar's editor. */
    val dialog: Value<ChildSlot<*, Any>>
    val accountWithCalendarFolders: Flow<List<AccountCalendarFolder>>
    /** How many sharing invitations each account (by email address) has. */
    val shareNotificationCountInfo: StateFlow<Map<String, Int>>

    fun onDayClick(date: LocalDate)
    /** Expands or collapses the calendars of the account with this email address. */
    fun toggleCalendarFolder(accountEmailAddress: String)
    fun onCalendarFolderCheckedChange(folder: CalendarFolderWithLabel, isChecked: Boolean)
    fun showCalendarEditDialog(folder: CalendarFolderWithLabel)
    fun showInvitationsDialog(accountKey: Long)
    fun showCalendarCreateDialog(accountKey: Long)
}

class DefaultNavigationCalendarDrawerComponent(
    componentContext: ComponentContext,
    private val repository: CalendarRepository,
    accountRepository: AccountRepository,
    private val onDateSelected: (LocalDate) -> Unit,
) : NavigationCalendarDrawerComponent, ComponentContext by componentContext {
    /**
     * Configurations of the dialog slot. Each holds only the id its dialog needs: the account for
     * invitations and creation, the calendar for editing.
     */
    private sealed interface DialogConfig {
        data class Invitations(val accountId: Long) : DialogConfig
        data class Create(val accountId: Long) : DialogConfig
        data class Edit(val calendarId: Long) : DialogConfig
    }

    /**
     * The scope follows this component's lifecycle and keeps the eagerly started invitation counts
     * running.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    private val navigation = SlotNavigation<DialogConfig>()
    /**
     * With serializer null the open dialog is not saved with the component's state.
     * handleBackButton lets back dismiss the dialog.
     */
    override val dialog: Value<ChildSlot<*, Any>> = childSlot(
        source = navigation,
        serializer = null,
        key = "calendarDialog",
        handleBackButton = true,
    ) { config, context ->
        val dismiss = { navigation.dismiss() }
        when (config) {
            is DialogConfig.Invitations -> CalendarInvitationComponent(context, repository, config.accountId, dismiss)
            is DialogConfig.Create -> DefaultCalendarCreatorComponent(context, repository, config.accountId, dismiss)
            is DialogConfig.Edit -> DefaultCalendarEditorComponent(context, repository, config.calendarId, dismiss)
        }
    }

    /**
     * Email addresses of collapsed accounts; because the set starts empty, every account starts
     * expanded.
     */
    private val collapsed = MutableStateFlow<Set<String>>(emptySet())

    /**
     * An account without calendars gets an empty list, and calendars whose accountId matches no
     * account are left out. A blank display name falls back to the email address.
     */
    override val accountWithCalendarFolders: Flow<List<AccountCalendarFolder>> =
        combine(accountRepository.accounts, repository.calendars, collapsed) { accounts, calendars, collapsed ->
            accounts.map { account ->
                AccountCalendarFolder(
                    accountEmailAddress = account.emailAddress,
                    accountKey = account.id,
                    accountName = account.displayName.ifBlank { account.emailAddress },
                    accountColor = account.accountColor,
                    isExpanded = account.emailAddress !in collapsed,
                    syncAutomatically = account.syncAutomatically,
                    canCreateCalendar = true,
                    calendarFolders = calendars.filter { it.accountId == account.id }.map {
                        CalendarFolderWithLabel(it.id, it.name, it.color, it.isVisible, it.isEditable, it.type, it)
                    },
                )
            }
        }

    /**
     * Every account gets an entry, with 0 when it has no invitations. For example, two invitations
     * for account 7 and none for account 9 map their emails to 2 and 0. The flow starts eagerly
     * with an empty map, so it has a value before the first combine.
     */
    override val shareNotificationCountInfo: StateFlow<Map<String, Int>> =
        combine(accountRepository.accounts, repository.invitations) { accounts, invitations ->
            accounts.associate { a -> a.emailAddress to invitations.count { it.accountId == a.id } }
        }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    override fun onDayClick(date: LocalDate) = onDateSelected(date)

    /**
     * Flips membership in collapsed: the first call collapses the account and the second expands
     * it again.
     */
    override fun toggleCalendarFolder(accountEmailAddress: String) =
        collapsed.update { if (accountEmailAddress in it) it - accountEmailAddress else it + accountEmailAddress }

    /**
     * Visibility goes straight to the repository. The checkbox comes from the calendar's
     * isVisible, so it changes only when repository.calendars emits.
     */
    override fun onCalendarFolderCheckedChange(folder: CalendarFolderWithLabel, isChecked: Boolean) =
        repository.setCalendarVisible(folder.id, isChecked)

    /**
     * Each show call replaces whatever dialog the slot holds.
     */
    override fun showCalendarEditDialog(folder: CalendarFolderWithLabel) = navigation.activate(DialogConfig.Edit(folder.id))

    override fun showInvitationsDialog(accountKey: Long) = navigation.activate(DialogConfig.Invitations(accountKey))

    override fun showCalendarCreateDialog(accountKey: Long) = navigation.activate(DialogConfig.Create(accountKey))
}
