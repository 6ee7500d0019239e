/*
 * Runs OfficeOracleController against the DomainTestBase data on a real Default-dispatcher scope
 * and waits on its StateFlows rather than on the calls themselves. askQuestion starts work in the
 * background. isRunning, events and query are the flows the tests watch to see that work begin,
 * stream, finish or be cleared by stopQuestion. The scope is cancelled after each test, so no
 * stream outlives its test.
 */
package so.rework.app.ui.screens.vault

import com.ninefolders.hd3.data.DomainTestBase
import com.ninefolders.hd3.domain.model.OfficeVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OfficeOracleControllerTest : DomainTestBase() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope in which the controller's
     * other work runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun close() = scope.cancel()

    @Test
    fun `a question streams an answer whose sources hold its words`() = runBlocking {
        val controller = OfficeOracleController(scope)
        controller.askQuestion("quarterly report")
        // The test waits for true and then false, in that order, so it can't pass on the idle
        // state seen before the question starts. Ten seconds bound both waits.
        withTimeout(10_000) {
            controller.isRunning.first { it }
            controller.isRunning.first { !it }
        }
        val events = controller.events.value
        assertTrue(events.last().isCompleted())
        // Exactly one ChunkGroup event is expected, since single throws on none or on several.
        val sources = events.map { it.data }.filterIsInstance<OfficeVault.ChunkGroup>().single().chunks
        assertTrue(sources.isNotEmpty())
        assertTrue(sources.all { it.subject.contains("Quarterly report", ignoreCase = true) || it.text.contains("report", ignoreCase = true) })
        val answer = events.map { it.data }.filterIsInstance<OfficeVault.Node>().single { it.title == OfficeVault.ANSWER_QUESTION }
        assertFalse(answer.description.isNullOrBlank())
    }

    @Test
    fun `a question without a stream does not stay running`() = runBlocking {
        val controller = OfficeOracleController(scope)
        // A blank question is asked, and after half a second the controller must report that it is
        // not running.
        controller.askQuestion("   ")
        delay(500)
        assertFalse(controller.isRunning.value)
    }

    @Test
    fun `stop clears the question and its answer`() = runBlocking {
        val controller = OfficeOracleController(scope)
        controller.askQuestion("lunch thursday")
        withTimeout(10_000) { controller.events.first { it.isNotEmpty() } }
        controller.stopQuestion()
        // The emptied query shows that stopQuestion ran. The pause after it lets any late event
        // land, so an empty list proves the events were cleared and stayed cleared.
        withTimeout(10_000) { controller.query.first { it.isEmpty() } }
        delay(300)
        assertEquals(emptyList(), controller.events.value)
        assertFalse(controller.isRunning.value)
    }
}
