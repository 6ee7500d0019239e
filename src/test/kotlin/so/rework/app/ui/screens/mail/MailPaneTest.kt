package so.rework.app.ui.screens.mail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performMultiModalInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.ninefolders.hd3.domain.model.virtual.Folder
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.dropdrop.MimeType
import so.rework.app.ui.screens.mail.list.DefaultMailListComponent
import so.rework.app.ui.screens.mail.search.MailSearchBarView
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import so.rework.app.ui.windows.AppRouter

@OptIn(ExperimentalTestApi::class)
class MailPaneTest {
    @TempDir
    lateinit var dir: File
    private val lifecycle = LifecycleRegistry()

    @AfterEach
    fun close() = lifecycle.destroy()

    /** The pane over a copy of the stand-in's data with [archived] (subject to date) in alice's Archive, synced and shown. */
    private fun ComposeUiTest.pane(archived: Map<String, ZonedDateTime> = emptyMap()): DefaultMailPaneComponent {
        val server = File(dir, "server").also { File("stubs/accountserver-data").copyRecursively(it) }
        archived.entries.forEachIndexed { i, (subject, date) ->
            File(server, "alice@example.com/archive/%03d.eml".format(i)).apply { parentFile.mkdirs() }.writeText(
                "From: Bob Chen <bob@example.org>\nTo: alice@example.com\nSubject: $subject\n" +
                    "Date: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(date)}\nMessage-ID: <a$i@example.org>\n" +
                    "MIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\n\nBody $i\n",
            )
        }
        ServiceLocator.open(File(dir, "data"), server)
        runBlocking { check(ServiceLocator.syncManager.syncNow(ServiceLocator.accountRepository.run { addAccount(signIn("eas", "alice@example.com")) }.id)) }
        val pane = runOnUiThread {
            lifecycle.resume()
            DefaultMailPaneComponent(DefaultComponentContext(lifecycle), appRouter = AppRouter(), webViewEngine = WebViewEngine())
        }
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                RendaVanTheme { Column { MailSearchBarView(Modifier.fillMaxWidth(), pane); MailPaneView(pane) } }
            }
        }
        return pane
    }

    private val DefaultMailPaneComponent.list get() = children.value.items.firstNotNullOf { it.instance as? DefaultMailListComponent }
    private val DefaultMailPaneComponent.drawer get() = drawerSlot.value.child!!.instance
    private fun folder(type: Int) = ServiceLocator.folderRepository.getFolderByType(ServiceLocator.accountRepository.accounts.value.single().id, type)!!

    @Test
    fun selectingAFolderInTheDrawerFillsTheList() = runComposeUiTest {
        pane()
        val junk = folder(Folder.TYPE_JUNK)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("folder-${junk.id}").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("folder-${junk.id}").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun shiftClickSelectsARangeAndCtrlClickTogglesOneRow() = runComposeUiTest {
        val now = ZonedDateTime.now()
        val pane = pane(mapOf("First" to now.minusDays(400), "Second" to now.minusDays(401), "Third" to now.minusDays(402)))
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Third").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("First").performClick()
        onNodeWithText("Third").performMultiModalInput { key { keyDown(Key.ShiftLeft) }; mouse { click() }; key { keyUp(Key.ShiftLeft) } }
        waitUntil(timeoutMillis = 5_000) { pane.list.selectionCount.value == 3 }
        onNodeWithText("Second").performMultiModalInput { key { keyDown(Key.CtrlLeft) }; mouse { click() }; key { keyUp(Key.CtrlLeft) } }
        waitUntil(timeoutMillis = 5_000) { pane.list.selectionCount.value == 2 }
        assertEquals(false, pane.list.checkIncludeSelectionSet(pane.list.viewConversations.value.single { it.subject == "Second" }.id))
    }

    @Test
    fun eachDateRunGetsOneSectionHeader() = runComposeUiTest {
        val now = ZonedDateTime.now()
        val pane = pane(mapOf("Fresh" to now, "Also fresh" to now.minusSeconds(1), "Old" to now.withYear(2023)))
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Old").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, onAllNodesWithText("Today").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithText("2023").fetchSemanticsNodes().size)
    }

    @Test
    fun droppingAConversationOnAFolderMovesIt() = runComposeUiTest {
        val pane = pane()
        pane.openFolder(folder(Folder.TYPE_JUNK))
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.isNotEmpty() }
        val spam = pane.list.viewConversations.value.single()
        pane.drawer.dropMoveToMessage(folder(Folder.TYPE_ARCHIVE), DragData(MimeType.MESSAGE, spam))
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.isEmpty() }
        onNodeWithTag("folder-${folder(Folder.TYPE_ARCHIVE).id}").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun toolbarArchivesTheSelectedConversation() = runComposeUiTest {
        val pane = pane()
        pane.openFolder(folder(Folder.TYPE_JUNK))
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("You have won").performClick()
        onNodeWithContentDescription("Archive").performClick()
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.isEmpty() }
        assertTrue(ServiceLocator.accountServer.messages("alice@example.com", "archive").any { "Subject: You have won" in String(it.mime) })
    }

    @Test
    fun aFolderIsCreatedRenamedAndDeleted() = runComposeUiTest {
        val pane = pane()
        pane.drawer.showCreateFolder(null)
        onNodeWithTag("folderName").performTextInput("Projects")
        onNodeWithTag("folderConfirm").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Projects").fetchSemanticsNodes().isNotEmpty() }
        val projects = ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).single { it.name == "Projects" }
        pane.drawer.showRenameFolder(projects)
        onNodeWithTag("folderName").performTextReplacement("Plans")
        onNodeWithTag("folderConfirm").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Plans").fetchSemanticsNodes().isNotEmpty() }
        pane.drawer.deleteFolder(ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).single { it.name == "Plans" })
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Delete") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Plans").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).firstOrNull { it.name == "Plans" })
    }

    @Test
    fun importingEmlFilesAddsTheirMessages() = runComposeUiTest {
        val pane = pane()
        val emls = listOf("Imported one", "Imported two").mapIndexed { i, subject ->
            File(dir, "$i.eml").apply { writeText("From: bob@example.org\nTo: alice@example.com\nSubject: $subject\nMessage-ID: <i$i@example.org>\n\nText\n") }.toPath()
        }
        val archive = folder(Folder.TYPE_ARCHIVE)
        onNodeWithTag("folder-${archive.id}").performClick()
        pane.drawer.onImportMessages(archive, emls)
        waitUntil(timeoutMillis = 5_000) { listOf("Imported one", "Imported two").all { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun scrollingToTheBottomLoadsMore() = runComposeUiTest {
        val now = ZonedDateTime.now()
        val pane = pane((1..55).associate { "Bulk %02d".format(it) to now.minusDays(400L + it) })
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.size == 50 }
        val list = onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Bulk ", substring = true)))
        list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.size == 55 }
    }

    @Test
    fun searchShowsMatchesOfEveryFolder() = runComposeUiTest {
        val pane = pane()
        onNodeWithTag("mailSearch").performTextInput("prize")
        onNodeWithTag("mailSearch").performImeAction()
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.map { it.subject } == listOf("You have won") }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
    }
}
