/*
 * Builds the settings window's child components and page list once, at construction, from the
 * accounts present at that moment. The shown page lives in a state flow that starts on the first
 * page. Each account gets a mailbox component keyed by its id; the view reads page and
 * accountMailboxes together to pick what to draw, and showPage simply replaces the current page.
 */
package so.rework.app.ui.screens.settings

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.settings.accounts.AccountMailboxComponent
import so.rework.app.ui.screens.settings.accounts.DefaultAccountMailboxComponent
import so.rework.app.ui.screens.settings.ai.AiLabsComponent
import so.rework.app.ui.screens.settings.ai.DefaultAiLabsComponent
import so.rework.app.ui.screens.settings.email.DefaultEmailGeneralComponent
import so.rework.app.ui.screens.settings.email.EmailGeneralComponent
import so.rework.app.ui.screens.settings.general.DefaultGeneralLabsComponent
import so.rework.app.ui.screens.settings.general.GeneralLabsComponent

/** A page of the settings window. */
sealed interface SettingsPage {
    data object EmailGeneral : SettingsPage
    data object AiLabs : SettingsPage
    data object GeneralLabs : SettingsPage
    /**
     * A data class, so two pages with the same id and address are equal, which the view relies on
     * to highlight the current entry.
     */
    data class AccountMailbox(val accountId: Long, val emailAddress: String) : SettingsPage
}

/**
 * The settings window's pages: mail, AI, general and one mailbox page per account; [page] is the
 * one shown.
 */
class SettingsComponent(componentContext: ComponentContext) : ComponentContext by componentContext {
    val emailGeneral: EmailGeneralComponent = DefaultEmailGeneralComponent(childContext("emailGeneral"))
    val aiLabs: AiLabsComponent = DefaultAiLabsComponent(childContext("aiLabs"))
    val generalLabs: GeneralLabsComponent = DefaultGeneralLabsComponent(childContext("generalLabs"))
    /**
     * Read once from the repository's current value; accounts added or removed later change
     * neither the pages nor the components here.
     */
    private val accounts = ServiceLocator.accountRepository.accounts.value
    val accountMailboxes: Map<Long, AccountMailboxComponent> = accounts.associate {
        // Child context keys must differ, so the account id goes into the key; account 7, for
        // example, gets "account-7".
        it.id to DefaultAccountMailboxComponent(childContext("account-${it.id}"), it.id)
    }

    /**
     * The three fixed pages always come first, so the list is never empty and first() below cannot
     * fail; with two accounts there are five pages.
     */
    val pages: List<SettingsPage> =
        listOf(SettingsPage.EmailGeneral, SettingsPage.AiLabs, SettingsPage.GeneralLabs) +
            accounts.map { SettingsPage.AccountMailbox(it.id, it.emailAddress) }

    private val _page = MutableStateFlow(pages.first())
    val page: StateFlow<SettingsPage> = _page.asStateFlow()

    fun showPage(page: SettingsPage) {
        _page.value = page
    }
}
