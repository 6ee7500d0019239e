/*
 * Exercises the mail pane through its real data layer. Each test builds a private copy of the
 * seeded server data in a temp directory, opens ServiceLocator over it, signs in and syncs one
 * account, then composes the search bar and MailPaneView around a DefaultMailPaneComponent. Tests
 * drive the UI with clicks and key input or call component methods directly, then poll component
 * state, rendered text or the server copy with waitUntil. The shared lifecycle is resumed when the
 * pane is built and destroyed after each test. The extension getters reach into the pane's child
 * stack and drawer slot.
 */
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
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.ninefolders.hd3.domain.model.ReadingPane
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.ninefolders.hd3.domain.model.AppWindowClass
import so.rework.app.ui.model.AppWindowState
import so.rework.app.ui.screens.DefaultAppComponent
import so.rework.app.ui.screens.mail.detail.viewmessage.SearchType
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.flow.MutableStateFlow
import so.rework.app.ui.screens.mail.drawer.DefaultNavigationMailDrawerComponent
import com.ninefolders.hd3.domain.model.ToastBarState
import com.ninefolders.hd3.domain.model.ToastBarType
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailComponent
import so.rework.app.ui.screens.settings.accounts.DefaultAccountMailboxComponent
import so.rework.app.ui.screens.settings.accounts.InboxCategories
import so.rework.app.ui.screens.settings.email.DefaultEmailGeneralComponent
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
import so.rework.app.ui.model.ShowUiProgress
import so.rework.stub.server.createFolder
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
    /**
     * One registry backs every component a test creates, including settings and drawer components
     * made later, so all of them stop together in close().
     */
    private val lifecycle = LifecycleRegistry()

    @AfterEach
    fun close() = lifecycle.destroy()

    /** The pane over a copy of the stand-in's data with [archived] (subject to date) in alice's Archive, synced and shown. */
    private fun ComposeUiTest.pane(archived: Map<String, ZonedDateTime> = emptyMap(), shown: State<Boolean> = mutableStateOf(true)): DefaultMailPaneComponent {
        // overwrite = true replaces any earlier copy, so the test starts from the same seeded
        // files.
        val server = File(dir, "server").also { File("stubs/accountserver-data").copyRecursively(it, overwrite = true) }
        // Each archived entry becomes a numbered file (000.eml, 001.eml, …) with its own
        // Message-ID; the date is written in RFC 1123 form so the header parses, and the index
        // keeps file names and ids unique.
        archived.entries.forEachIndexed { i, (subject, date) ->
            File(server, "alice@example.com/archive/%03d.eml".format(i)).apply { parentFile.mkdirs() }.writeText(
                "From: Bob Chen <bob@example.org>\nTo: alice@example.com\nSubject: $subject\n" +
                    "Date: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(date)}\nMessage-ID: <a$i@example.org>\n" +
                    "MIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\n\nBody $i\n",
            )
        }
        ServiceLocator.open(File(dir, "data"), server)
        // check fails the test if the first sync reports failure, so no test runs over a store
        // that did not sync.
        runBlocking { check(ServiceLocator.syncManager.syncNow(ServiceLocator.accountRepository.run { addAccount(signIn("eas", "alice@example.com")) }.id)) }
        val pane = runOnUiThread {
            // Resuming before construction lets the pane start its work as soon as it exists.
            lifecycle.resume()
            DefaultMailPaneComponent(DefaultComponentContext(lifecycle), appRouter = AppRouter(), webViewEngine = WebViewEngine())
        }
        setContent {
            CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                // The search bar stays composed while MailPaneView follows the shown state, so a
                // test can remove and re-add the view while the component lives on.
                RendaVanTheme { Column { MailSearchBarView(Modifier.fillMaxWidth(), pane); if (shown.value) MailPaneView(pane) } }
            }
        }
        return pane
    }

    /**
     * Casts the active child; throws unless the thread detail is on top of the stack.
     */
    private val DefaultMailPaneComponent.detail get() = children.value.active.instance as ThreadDetailComponent
    /**
     * Searches every stack item, so the list is found even while a detail is shown above it.
     */
    private val DefaultMailPaneComponent.list get() = children.value.items.firstNotNullOf { it.instance as? DefaultMailListComponent }
    /**
     * Requires the drawer slot to hold a child; otherwise the non-null assertion throws.
     */
    private val DefaultMailPaneComponent.drawer get() = drawerSlot.value.child!!.instance
    /**
     * single() makes this work only while exactly one account exists; with none or two it throws.
     */
    private fun folder(type: Int) = ServiceLocator.folderRepository.getFolderByType(ServiceLocator.accountRepository.accounts.value.single().id, type)!!

    @Test
    fun selectingAFolderInTheDrawerFillsTheList() = runComposeUiTest {
        pane()
        val junk = folder(Folder.TYPE_JUNK)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("folder-${junk.id}").fetchSemanticsNodes().isNotEmpty() }
        // The drawer row tag is "folder-" plus the folder id, the same tag the wait above looked
        // for.
        onNodeWithTag("folder-${junk.id}").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun shiftClickSelectsARangeAndCtrlClickTogglesOneRow() = runComposeUiTest {
        val now = ZonedDateTime.now()
        // Dates 400, 401 and 402 days back order the rows First, Second, Third, newest first, so
        // Second lies between the other two.
        val pane = pane(mapOf("First" to now.minusDays(400), "Second" to now.minusDays(401), "Third" to now.minusDays(402)))
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Third").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("First").performClick()
        // Holding Shift during the click extends the selection from First to Third, which takes in
        // all three rows.
        onNodeWithText("Third").performMultiModalInput { key { keyDown(Key.ShiftLeft) }; mouse { click() }; key { keyUp(Key.ShiftLeft) } }
        waitUntil(timeoutMillis = 5_000) { pane.list.selectionCount.value == 3 }
        onNodeWithText("Second").performMultiModalInput { key { keyDown(Key.CtrlLeft) }; mouse { click() }; key { keyUp(Key.CtrlLeft) } }
        // Ctrl-clicking Second removes just that row from the selection, so the count drops from 3
        // to 2.
        waitUntil(timeoutMillis = 5_000) { pane.list.selectionCount.value == 2 }
        assertEquals(false, pane.list.checkIncludeSelectionSet(pane.list.viewConversations.value.single { it.subject == "Second" }.id))
    }

    @Test
    fun eachDateRunGetsOneSectionHeader() = runComposeUiTest {
        val now = ZonedDateTime.now()
        // Two messages from now share one day and one old message sits in an earlier year, which
        // gives two date runs.
        val pane = pane(mapOf("Fresh" to now, "Also fresh" to now.minusSeconds(1), "Old" to now.withYear(2023)))
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Old").fetchSemanticsNodes().isNotEmpty() }
        // Both fresh messages fall under a single "Today" header rather than one header each.
        assertEquals(1, onAllNodesWithText("Today").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithText("2023").fetchSemanticsNodes().size)
    }

    @Test
    fun droppingAConversationOnAFolderMovesIt() = runComposeUiTest {
        val pane = pane()
        pane.openFolder(folder(Folder.TYPE_JUNK))
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.isNotEmpty() }
        val spam = pane.list.viewConversations.value.single()
        // Calls the drawer's drop handler directly with message drag data instead of performing a
        // drag gesture.
        pane.drawer.dropMoveToMessage(folder(Folder.TYPE_ARCHIVE), DragData(MimeType.MESSAGE, spam))
        // The junk list empties once the move is applied; the archive's list is then checked
        // through the UI.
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
        // Checks the server copy, so the move reached the account server and not only the local
        // store.
        assertTrue(ServiceLocator.accountServer.messages("alice@example.com", "archive").any { "Subject: You have won" in String(it.mime) })
    }

    @Test
    fun aFolderIsCreatedRenamedAndDeleted() = runComposeUiTest {
        val pane = pane()
        // Opens the create dialog with a null parent folder; the dialog is then filled through its
        // tagged field and button.
        pane.drawer.showCreateFolder(null)
        onNodeWithTag("folderName").performTextInput("Projects")
        onNodeWithTag("folderConfirm").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Projects").fetchSemanticsNodes().isNotEmpty() }
        // The new folder is looked up by name in the repository, so rename and delete act on the
        // stored folder.
        val projects = ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).single { it.name == "Projects" }
        pane.drawer.showRenameFolder(projects)
        onNodeWithTag("folderName").performTextReplacement("Plans")
        onNodeWithTag("folderConfirm").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Plans").fetchSemanticsNodes().isNotEmpty() }
        // deleteFolder only asks; the folder goes once the confirmation's Delete button is
        // clicked.
        pane.drawer.deleteFolder(ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).single { it.name == "Plans" })
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
        // The text "Delete" can appear on more than one node; the clickable one is the confirm
        // button.
        onNode(hasText("Delete") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Plans").fetchSemanticsNodes().isEmpty() }
        // Checks the repository as well as the screen, so the folder is gone and not only hidden.
        assertEquals(null, ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId).firstOrNull { it.name == "Plans" })
    }

    @Test
    fun importingEmlFilesAddsTheirMessages() = runComposeUiTest {
        val pane = pane()
        // Two minimal .eml files, each with its own subject and Message-ID, are written to the
        // temp dir and passed on as paths.
        val emls = listOf("Imported one", "Imported two").mapIndexed { i, subject ->
            File(dir, "$i.eml").apply { writeText("From: bob@example.org\nTo: alice@example.com\nSubject: $subject\nMessage-ID: <i$i@example.org>\n\nText\n") }.toPath()
        }
        val archive = folder(Folder.TYPE_ARCHIVE)
        // Opening the Archive first makes the imported messages appear in the shown list.
        onNodeWithTag("folder-${archive.id}").performClick()
        pane.drawer.onImportMessages(archive, emls)
        waitUntil(timeoutMillis = 5_000) { listOf("Imported one", "Imported two").all { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun scrollingToTheBottomLoadsMore() = runComposeUiTest {
        val now = ZonedDateTime.now()
        // 55 archived messages, 401 to 455 days old, are more than the first page holds.
        val pane = pane((1..55).associate { "Bulk %02d".format(it) to now.minusDays(400L + it) })
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        // The first load stops at 50 conversations; the other 5 come only after scrolling.
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.size == 50 }
        // Picks the scrollable node whose descendants show a Bulk subject, that is, the message
        // list.
        val list = onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Bulk ", substring = true)))
        // rowCount − 1 is the last row index, so this scrolls to the bottom row, which triggers
        // loading the next page.
        list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.size == 55 }
    }

    @Test
    fun searchShowsMatchesOfEveryFolder() = runComposeUiTest {
        val pane = pane()
        onNodeWithTag("mailSearch").performTextInput("prize")
        onNodeWithTag("mailSearch").performImeAction()
        // The result must be exactly the one junk conversation; this test never opens the junk
        // folder, so the search is not limited to the folder on screen.
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.map { it.subject } == listOf("You have won") }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("You have won").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun favouritesKeepTheirFolderAtTheNextStart() = runComposeUiTest {
        val pane = pane()
        pane.drawer.updateFavorite(folder(Folder.TYPE_ARCHIVE), true)
        // A deleted favourite leaves the favourites with its subfolder, so folders that later get their
        // server ids (Reports and Minutes below) are no favourites.
        val projects = ServiceLocator.accountServer.createFolder("alice@example.com", "Projects", null)
        ServiceLocator.accountServer.createFolder("alice@example.com", "Sub", projects.id)
        // Kept as a lambda so each call reads the repository afresh after syncs and deletes.
        val folders = { ServiceLocator.folderRepository.getFolders(folder(Folder.TYPE_INBOX).accountId) }
        runBlocking { check(ServiceLocator.syncManager.syncNow(folder(Folder.TYPE_INBOX).accountId)) }
        folders().filter { it.name == "Projects" || it.name == "Sub" }.forEach { pane.drawer.updateFavorite(it, true) }
        pane.drawer.deleteFolder(folders().single { it.name == "Projects" })
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Delete") and hasClickAction()).performClick()
        // Also waits for the progress indicator to hide, so the delete has completed before the
        // store is reopened.
        waitUntil(timeoutMillis = 5_000) { folders().none { it.name == "Projects" } && pane.drawer.showProgress.value == ShowUiProgress.Hide }
        // Opening ServiceLocator again over the same data and server directories plays the next
        // start of the app.
        ServiceLocator.open(File(dir, "data"), File(dir, "server"))
        val alice = ServiceLocator.accountRepository.accounts.value.single().id
        // These folders exist only on the server until the following sync brings them in.
        listOf("Reports", "Minutes").forEach { ServiceLocator.accountServer.createFolder("alice@example.com", it, null) }
        // At this start the contacts sync before the mail.
        runBlocking { ServiceLocator.contactRepository.syncAccount(alice); check(ServiceLocator.syncManager.syncNow(alice)) }
        // A fresh drawer on the shared lifecycle reads the favourites as stored; the flows and
        // callbacks it is given are empty.
        val drawer = runOnUiThread { DefaultNavigationMailDrawerComponent(DefaultComponentContext(lifecycle), MutableStateFlow(null), MutableStateFlow(null), {}, { _, _ -> }) }
        // Compares folder types only: the inbox and the archive marked as favourite must be the
        // whole list, in that order.
        waitUntil(timeoutMillis = 5_000) { drawer.favoriteList.value.mapNotNull { it.folder?.type } == listOf(Folder.TYPE_INBOX, Folder.TYPE_ARCHIVE) }
    }

    @Test
    fun inboxCategoryRowsFollowTheMailboxSettingsAndShowTheirMail() = runComposeUiTest {
        val pane = pane()
        // The second account is added after the pane exists, so the drawer must pick it up from
        // the repository.
        val dana = runBlocking { ServiceLocator.accountRepository.run { addAccount(signIn("gmail", "dana@example.net")) } }
        runBlocking { check(ServiceLocator.syncManager.syncNow(dana.id)) }
        val inbox = ServiceLocator.folderRepository.getFolderByType(dana.id, Folder.TYPE_INBOX)!!
        val hike = runBlocking { ServiceLocator.conversationRepository.getMessages(dana.toUiMapper(), inbox, MessageOption()) }
            .flatMap { it.messages }.single { it.subject == "Photos from the hike" }
        // Gives the hike message the Social category, so the Social row has a message to show.
        runBlocking { ServiceLocator.mailActions.setCategories(listOf(hike), ServiceLocator.categoryRepository.getCategoriesByAccountId(dana.id).filter { it.name == "Social" }.map { it.id }) }
        val settings = runOnUiThread { DefaultAccountMailboxComponent(DefaultComponentContext(lifecycle), dana.id) }
        // Turns the inbox categories on with the flags 4 and 8 combined; the drawer is then
        // expected to list Social and Promotions.
        settings.updateInboxCategories(InboxCategories(true, 4 or 8))
        waitUntil(timeoutMillis = 5_000) { pane.drawer.inboxCategoryList.value.map { it.folder?.name } == listOf("Social", "Promotions") }
        // Selecting the first row, Social, must fill the list with the tagged message only.
        runOnUiThread { pane.drawer.onItemSelected(pane.drawer.inboxCategoryList.value.first().folder!!) }
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.map { it.subject } == listOf("Photos from the hike") }
        // Turning the feature off, even with the same flags, removes every category row.
        settings.updateInboxCategories(InboxCategories(false, 4 or 8))
        waitUntil(timeoutMillis = 5_000) { pane.drawer.inboxCategoryList.value.isEmpty() }
    }

    @Test
    fun withoutASplitTheDetailsArrowsFollowTheList() = runComposeUiTest {
        val now = ZonedDateTime.now()
        val pane = pane(mapOf("First" to now.minusDays(400), "Second" to now.minusDays(401)))
        // "Off" chosen in the mail settings reaches the open pane.
        runOnUiThread { DefaultEmailGeneralComponent(DefaultComponentContext(lifecycle)).updateReadingPane(ReadingPane.NoSplit) }
        waitUntil(timeoutMillis = 5_000) { pane.readingPane.value == ReadingPane.NoSplit }
        pane.openFolder(folder(Folder.TYPE_ARCHIVE))
        waitUntil(timeoutMillis = 5_000) { pane.list.viewConversations.value.size == 2 }
        // Without a split, moving to the next item opens the first conversation's detail in place
        // of the list.
        runOnUiThread { pane.list.scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToNextItem) }
        // With two conversations and the first one open, next is enabled and previous is not.
        waitUntil(timeoutMillis = 5_000) { (pane.children.value.active.instance as? ThreadDetailComponent)?.isNextMessageEnabled?.value == true }
        assertEquals(false, pane.detail.isPreviousMessageEnabled.value)
        // The list's category dialog shows over the detail that replaces the list.
        onNodeWithContentDescription("Labels").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Urgent").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSplitAndTheToastsStayAsTheyWereWhenThePaneIsShownAgain() = runComposeUiTest {
        val shown = mutableStateOf(true)
        // Passing the shown state lets the test take the pane view off screen and back without
        // rebuilding the component.
        val pane = pane(shown = shown)
        runBlocking { ServiceLocator.appChangeNotifier.notifyMailToastMessage(ToastBarState(ToastBarType.Message, "Saved costs.csv")) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Saved costs.csv").fetchSemanticsNodes().isNotEmpty() }
        // Sets the split weight on the component before the view goes away.
        pane.updateHorizontalPaneWeight(0.6f)
        shown.value = false
        waitForIdle()
        shown.value = true
        waitForIdle()
        // The sleep between two idle waits gives work started by showing the pane again time to
        // run before the checks.
        Thread.sleep(500)
        waitForIdle()
        // The split weight survives the view being removed and composed again.
        assertEquals(0.6f, pane.initialPositionPercentage)
        // A toast already shown is not displayed again when the pane returns.
        assertTrue(onAllNodesWithText("Saved costs.csv").fetchSemanticsNodes().isEmpty())
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun ctrlFInTheWindowOpensTheFindBarOfTheOpenMessage() = runComposeUiTest {
        // pane() is called for its setup (data, signed-in account and composed content); the pane
        // checked below is a different instance.
        pane()
        val root = runOnUiThread {
            DefaultAppComponent(DefaultComponentContext(lifecycle), AppWindowState.MainScreen, WebViewEngine(), AppRouter(), AppWindowClass.Main, DefaultAppComponent.Config.Main)
        }
        // Walks from the app's main child to the mail pane held in its panel slot.
        val mail = (root.stack.value.active.instance as DefaultAppComponent.Child.Main).component.panelSlot.value.active.instance as DefaultMailPaneComponent
        runOnUiThread { mail.openFolder(folder(Folder.TYPE_JUNK)) }
        waitUntil(timeoutMillis = 5_000) { mail.list.viewConversations.value.isNotEmpty() }
        runOnUiThread { mail.list.scrollMove(DefaultMailListComponent.ScrollMoveState.ScrollToNextItem) }
        waitUntil(timeoutMillis = 5_000) { mail.children.value.active.instance is ThreadDetailComponent }
        // The shortcut goes to the app root, not the pane, so the test covers how the key reaches
        // the open detail.
        runOnUiThread { root.doShortcut(KeyEvent(Key.F, KeyEventType.KeyDown, isCtrlPressed = true)) }
        assertEquals(SearchType.OnlyDetail, mail.detail.searchType.value)
    }
}
