/*
 * Drives the people picker dialog over the example server data in stubs/accountserver-data, with
 * alice signed in. Each test builds DefaultContactPickerComponent directly under a resumed
 * lifecycle and renders ContactPickerDialog in the preview theme. The first test picks a customer
 * contact and a department from the organization chart, then checks that both arrive at onPicked
 * as one list. The second wraps the customer contact repository so every page gains a contact with
 * no addresses, then checks that contact is still listed.
 */
package so.rework.app.ui.screens.contacts

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.model.virtual.Contact
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.repository.CustomerContactFilter
import com.ninefolders.hd3.domain.repository.CustomerContactRepository
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.contacts.picker.ContactPickerDialog
import so.rework.app.ui.screens.contacts.picker.DefaultContactPickerComponent
import so.rework.app.ui.theme.RendaVanThemePreview
import java.io.File
import kotlin.test.assertEquals

/** The people picker over the account server stand-in's customer contacts and organization chart. */
@OptIn(ExperimentalTestApi::class)
class ContactPickerTest {
    /**
     * JUnit gives each test a fresh directory, where ServiceLocator keeps its data.
     */
    @TempDir
    lateinit var dataDir: File

    /**
     * Opens ServiceLocator and signs alice in, with runBlocking finishing the suspend calls before
     * the test runs.
     */
    @BeforeEach
    fun signIn() = runBlocking {
        ServiceLocator.open(dataDir, File("stubs/accountserver-data"))
        val repo = ServiceLocator.accountRepository
        repo.addAccount(repo.signIn("eas", "alice@example.com"))
        // Makes the method return Unit, because JUnit lifecycle methods must return void.
        Unit
    }

    @Test
    fun checkedContactAndDepartmentReachTheCallback() = runComposeUiTest {
        // Stays null unless onPicked runs, so the final assertion also proves the callback fired.
        var picked: List<Person>? = null
        val picker = DefaultContactPickerComponent(DefaultComponentContext(LifecycleRegistry().apply { resume() }), onPicked = { picked = it }, onDismiss = {})
        setContent { RendaVanThemePreview { ContactPickerDialog(picker) } }

        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Emma Rossi")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Emma Rossi").performClick()
        onNodeWithText("Organization chart").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Sales (1)")).fetchSemanticsNodes().isNotEmpty() }
        // The toggleable node whose parent shows "Sales (1)" is that department's check box.
        // Checking it picks the department's one member.
        onNode(isToggleable() and hasParent(hasText("Sales (1)"))).performClick()
        // The count is 2: one contact checked directly and one member through the department.
        onNodeWithText("OK (2)").performClick()

        // The directly checked contact comes first, then the department's member.
        assertEquals(listOf(Person("Emma Rossi", "emma.rossi@contoso.example"), Person("Sam Okafor", "sam@example.com")), picked)
    }

    @Test
    fun aContactWithNoAddressIsListed() = runComposeUiTest {
        val repo = ServiceLocator.customerContactRepository
        // Kotlin delegation forwards every other member to the real repository, so only page
        // differs.
        val customers = object : CustomerContactRepository by repo {
            override suspend fun page(filter: CustomerContactFilter, offset: Int, limit: Int) =
                repo.page(filter, offset, limit).let { (items, total) -> items + Contact("c-900", "Noor Haddad", emptyList()) to total + 1 }
        }
        val picker = DefaultContactPickerComponent(DefaultComponentContext(LifecycleRegistry().apply { resume() }), onPicked = {}, onDismiss = {}, customerContactRepository = customers)
        setContent { RendaVanThemePreview { ContactPickerDialog(picker) } }

        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Noor Haddad")).fetchSemanticsNodes().isNotEmpty() }
    }
}
