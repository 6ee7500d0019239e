/*
 * Exercises the company contacts pane and the contact editor over the example server data in
 * stubs/accountserver-data, with alice signed in. pane() builds a
 * DefaultCompanyContactsPaneComponent with fresh dialog, progress and error components. Tests can
 * swap in a wrapped OrganizationRepository to observe its calls. Most tests render
 * CompanyContactsPaneView, click through it, and then check both the screen and the repositories
 * reached through ServiceLocator. One test works only on the drawer's flow without any UI, and one
 * renders ContactEditorDialog alone. contactsServerDeleted reads the trash listing to tell whether
 * the server holds a contact there.
 */
package so.rework.app.ui.screens.contacts

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import so.rework.app.ui.model.contacts.CompanyContactFolderItem
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.screens.contacts.editor.ContactEditorComponent
import so.rework.app.ui.screens.contacts.editor.ContactEditorDialog
import so.rework.app.ui.screens.settings.accounts.DefaultAccountMailboxComponent
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.DefaultProgressBehaviorComponent
import so.rework.app.ui.screens.base.component.DefaultErrorBehaviorComponent
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The contacts pane over the account server stand-in's example data, alice signed in. */
@OptIn(ExperimentalTestApi::class)
class ContactsPaneTest {
    /**
     * JUnit gives each test a fresh directory, where ServiceLocator keeps its data.
     */
    @TempDir
    lateinit var dataDir: File

    /**
     * Opens ServiceLocator and signs alice in. runBlocking finishes the suspend calls before the
     * test runs.
     */
    @BeforeEach
    fun signIn() = runBlocking {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val repo = ServiceLocator.accountRepository
        repo.addAccount(repo.signIn("eas", "alice@example.com"))
        // Makes the method return Unit, because JUnit lifecycle methods must return void.
        Unit
    }

    /**
     * Builds a resumed pane. organizations defaults to the ServiceLocator repository, so a test
     * can pass a wrapper that counts calls.
     */
    private fun pane(organizations: OrganizationRepository = ServiceLocator.organizationRepository): DefaultCompanyContactsPaneComponent {
        val lifecycle = LifecycleRegistry().apply { resume() }
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main)
        return DefaultCompanyContactsPaneComponent(
            DefaultComponentContext(lifecycle), DefaultUserActionDialogComponent(), DefaultProgressBehaviorComponent(scope), DefaultErrorBehaviorComponent(),
            organizationRepository = organizations,
        )
    }

    @Test
    fun paneComposesEachListFromStandInData() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CompanyContactsPaneView(pane) } } }

        // Customer contacts: the first page, sorted by name, with the count footer; the trash's contact is not listed.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Daniel Fischer")).fetchSemanticsNodes().isNotEmpty() }
        // The footer counts the listed contacts, 4 here, the trashed one not included.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("4 contacts")).fetchSemanticsNodes().isNotEmpty() }
        // This contact is the one in the trash, which the later test empties.
        assertTrue(onAllNodes(hasText("Old Supplier")).fetchSemanticsNodes().isEmpty())

        // Drawer: the opened categories fold away with Customer contacts.
        onNodeWithText("Categories").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("No category")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Customer contacts").performClick()
        // Clicking Customer contacts again folds the opened categories, so "No category"
        // disappears.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("No category")).fetchSemanticsNodes().isEmpty() }

        // Organization chart: the root open, its departments with their member counts.
        onNodeWithText("Organization chart").performClick()
        // The chart's root starts open and shows its member count in brackets.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Example Corp (4)")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Engineering (2)").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Platform (1)")).fetchSemanticsNodes().isNotEmpty() }

        // Search narrows the chart to matching members and the departments leading to them.
        pane.onSearchQueryChange("mei")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Mei Wong")).fetchSemanticsNodes().isNotEmpty() }
        // Sales has no member matching "mei", so the search hides it along with its members.
        assertTrue(onAllNodes(hasText("Sales (1)")).fetchSemanticsNodes().isEmpty())
        // An empty query brings the whole chart back before the tab changes.
        pane.onSearchQueryChange("")

        // Personal tab: alice's own contacts, synced from the server.
        onNodeWithText("Personal").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Grace Hopper")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Grace Hopper").performClick()
        // Selecting the contact shows its address in the detail, which proves the personal contact
        // loaded in full.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("grace@navy.example")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theFavouriteMarkerFollowsFavouritesNotRecentUse() = runComposeUiTest {
        // Contact c-101 is marked as a favourite before the pane is built, so the first load
        // already carries the flag.
        runBlocking { ServiceLocator.customerContactRepository.setFavorite(listOf("c-101"), true) }
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CompanyContactsPaneView(pane) } } }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Emma Rossi")).fetchSemanticsNodes().isNotEmpty() }

        // Daniel is a favourite; Emma was used recently but is no favourite.
        onNode(hasText("Daniel Fischer") and hasContentDescription("favorite")).assertExists()
        onNode(hasText("Emma Rossi") and hasContentDescription("favorite")).assertDoesNotExist()
    }

    @Test
    fun deleteMovesToTrashAndRecoverBringsBack() = runComposeUiTest {
        val pane = pane()
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CompanyContactsPaneView(pane) } } }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Lena Novak")).fetchSemanticsNodes().isNotEmpty() }

        // Delete and Empty trash ask first, in the pane's dialog.
        onNodeWithText("Lena Novak").performClick()
        onNodeWithContentDescription("Delete").performClick()
        // The first click hits the toolbar icon, the second the confirm button in the pane's
        // dialog.
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Lena Novak")).fetchSemanticsNodes().isEmpty() }
        // The server now lists c-104 in its trash.
        assertTrue(ServiceLocator.contactsServerDeleted("c-104"))

        onNodeWithText("Trash").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Lena Novak")).fetchSemanticsNodes().isNotEmpty() }
        // The trash list selects its first contact, so her name shows in the list and in the detail.
        onAllNodes(hasText("Lena Novak"))[0].performClick()
        onNodeWithContentDescription("Recover").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Lena Novak")).fetchSemanticsNodes().isEmpty() }
        // After recovery, the server no longer lists c-104 in its trash.
        assertTrue(!ServiceLocator.contactsServerDeleted("c-104"))

        // "Other" opens the overflow menu. Empty trash appears first as the menu item and then as
        // the dialog's confirm button.
        onNodeWithContentDescription("Other").performClick()
        onNodeWithText("Empty trash").performClick()
        onNodeWithText("Empty trash").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Old Supplier")).fetchSemanticsNodes().isEmpty() }
        // Emptying the trash removes c-105 from the server's trash listing altogether.
        assertTrue(!ServiceLocator.contactsServerDeleted("c-105"))
    }

    @Test
    fun contactSyncSettingDecidesWhetherTheAccountSyncs() = runBlocking {
        // Exactly one account exists after signIn, so single() fails if that ever changes.
        val accountId = ServiceLocator.accountRepository.accounts.value.single().id
        val settings = DefaultAccountMailboxComponent(DefaultComponentContext(LifecycleRegistry()), accountId)
        // Contact sync is switched off before the pane exists, so the pane's first state reflects
        // it.
        settings.updateContactSyncAutomatically(false)
        // Built on the main thread, so the pane listens to the event bus before the setting flips.
        val folders = withContext(Dispatchers.Main) { pane() }.drawerComponent.personalContactFolderList
        // Waits for the drawer's personal folder list to show the single account with sync off.
        withTimeout(10_000) { folders.first { it.isNotEmpty() && !it.single().sync } }
        // Gives any sync that might start a second to run, so an empty folder list afterwards
        // means none ran.
        delay(1_000)
        assertTrue(ServiceLocator.contactRepository.contactFolders.value.isEmpty())
        settings.updateContactSyncAutomatically(true)
        // Turning sync back on must fill the account's contact folders within ten seconds.
        withTimeout(10_000) { folders.first { it.single().contactFolders.isNotEmpty() } }
        // Makes runBlocking, and so the test, return Unit, as JUnit requires void test methods.
        Unit
    }

    @Test
    fun organizationChartMenuCollapsesExpandsAndRefreshes() = runComposeUiTest {
        var refreshes = 0
        // Delegates everything to the real repository and counts only chart loads asked to
        // refresh.
        val organizations = object : OrganizationRepository by ServiceLocator.organizationRepository {
            override suspend fun getOrganizationChart(refresh: Boolean) =
                ServiceLocator.organizationRepository.getOrganizationChart(refresh).also { if (refresh) refreshes++ }
        }
        val pane = pane(organizations)
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { CompanyContactsPaneView(pane) } } }
        onNodeWithText("Organization chart").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Engineering (2)")).fetchSemanticsNodes().isNotEmpty() }
        // Opens the "more" overflow menu, then clicks the named item.
        fun menu(item: String) {
            onNodeWithContentDescription("more").performClick()
            onNodeWithText(item).performClick()
        }

        menu("Collapse all")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Engineering (2)")).fetchSemanticsNodes().isEmpty() }
        menu("Expand all")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Platform (1)")).fetchSemanticsNodes().isNotEmpty() }
        menu("Refresh")
        // Refresh must load the chart with refresh set exactly once and keep the tree expanded
        // afterwards.
        waitUntil(timeoutMillis = 10_000) { refreshes == 1 && onAllNodes(hasText("Platform (1)")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savingAKnownAddressMergesIntoTheContactChosenAmongTheDuplicates() = runComposeUiTest {
        var closed = false
        val editor = ContactEditorComponent(
            CompanyContactFolderWithLabel(CompanyContactFolderItem.AllContacts), null, kotlinx.coroutines.CoroutineScope(Dispatchers.Main),
            ServiceLocator.customerContactRepository, ServiceLocator.contactRepository, onClose = { closed = true },
        )
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { ContactEditorDialog(editor) } } }
        // The typed name matches one existing contact and the typed address another, so saving
        // finds two possible duplicates.
        onNodeWithTag("name").performTextInput("Emma Rossi")
        onNodeWithTag("email").performTextInput("hiro@fabrikam.example")
        onNodeWithTag("jobTitle").performTextInput("Sales lead")
        onNodeWithText("Save").performClick()

        // Emma matches by name, Hiro by address; choosing Hiro offers merge and replace for him.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Hiro Tanaka")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Emma Rossi").assertExists()
        onNodeWithText("Hiro Tanaka").performClick()
        // Merge writes the typed fields into the chosen duplicate and closes the editor.
        onNodeWithText("Merge").performClick()
        waitUntil(timeoutMillis = 10_000) { closed }
        // c-103 is the contact merged into, and it now has the typed job title.
        assertEquals("Sales lead", runBlocking { ServiceLocator.customerContactRepository.getContactEntity("c-103") }.jobTitle)
    }
}

/** Whether the account server now holds the customer contact [id] in its trash. */
private fun ServiceLocator.contactsServerDeleted(id: String): Boolean = runBlocking {
    // Reads the first 100 contacts of the trash listing and checks their server ids. .first takes
    // the items from the items and total pair that page returns.
    customerContactRepository.page(com.ninefolders.hd3.domain.repository.CustomerContactFilter(trash = true), 0, 100).first.any { it.serverId == id }
}
