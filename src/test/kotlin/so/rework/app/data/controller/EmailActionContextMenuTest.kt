/*
 * Composes the mail context-menu items and a conversation row inside the preview theme, clicks
 * entries, and checks which toolbar actions come out. items() runs MailContextMenuItems once in a
 * compose UI test and captures both the list it builds and every action its callback sends. The
 * tests vary folder, search state, AI menu and focused inbox to see how the offered entries
 * change.
 */
package so.rework.app.data.controller

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import so.rework.app.ui.components.contextmenu.MailContextMenuItems
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.components.contextmenu.OxContextMenuElement.ContextListEntry
import so.rework.app.ui.components.contextmenu.OxContextMenuElement.ContextTextEntry
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.MailSearchOption
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId
import so.rework.app.ui.screens.mail.list.component.item.ConversationItemVertical
import so.rework.app.ui.screens.mail.list.component.item.ConversationType
import so.rework.app.ui.theme.RendaVanThemePreview
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The row's right-click menu and controls: what they offer and the action each sends to the controller. */
@OptIn(ExperimentalTestApi::class)
class EmailActionContextMenuTest {
    /**
     * The row is fixed as read and flagged, with forced AI, junk reporting on and no combined
     * message. Only folder, AI menu, search and focused inbox vary between tests.
     */
    private fun items(folder: Folder, aiMenu: AiMenu, search: SearchState.MailSearchState? = null, inbox: FocusedInbox? = null): Pair<List<OxContextMenuElement>, MutableList<EmailToolbarAction>> {
        val sent = mutableListOf<EmailToolbarAction>()
        var items: List<OxContextMenuElement> = emptyList()
        runComposeUiTest {
            setContent {
                RendaVanThemePreview {
                    // The list is captured from inside composition, and each action the menu sends
                    // is appended to sent.
                    items = MailContextMenuItems(search, folder, isRead = true, flagFavorites = 1, isShowAiMenu = { aiMenu },
                        isShowForceAiMenu = { true }, supportJunkReport = { true }, isCombinedMessage = { false }, focusedInbox = inbox) { sent += it }
                }
            }
            // waitForIdle lets composition finish, so items holds the built list before
            // runComposeUiTest returns.
            waitForIdle()
        }
        return items to sent
    }

    /**
     * Runs onClick on the first text entry whose label matches exactly. Entries inside a
     * ContextListEntry are only reachable through its subItems.
     */
    private fun List<OxContextMenuElement>.click(text: String) = filterIsInstance<ContextTextEntry>().first { it.text == text }.onClick()

    @Test
    fun `without AI menu the refresh submenu still offers extract contacts`() {
        val (items, sent) = items(Folder(1, 1, "inbox", "Inbox", Folder.TYPE_INBOX), AiMenu.None)
        // With AiMenu.None there is exactly one list entry, the refresh submenu, and it holds
        // three items.
        val refresh = items.filterIsInstance<ContextListEntry>().single()
        assertEquals(3, refresh.subItems.size)
        refresh.subItems.click("Extract contacts")
        // Extract contacts sends the forced AI action with AiExtractContact as its argument.
        assertEquals(EmailToolbarAction(EmailToolbarId.ForceAISummaryAndOrganize, AiFeature.AiExtractContact), sent.single())
    }

    @Test
    fun `a search in the junk folder offers not junk, read mail offers unread and flagged offers clear`() {
        val junk = Folder(7, 1, "junk", "Junk", Folder.TYPE_JUNK)
        val search = SearchState.MailSearchState(searchOption = MailSearchOption(junk))
        // The shown folder is a search folder, but the search option points at Junk. The menu
        // therefore offers Not junk and leaves out Report junk.
        val (items, sent) = items(Folder(-1, 1, null, null, Folder.TYPE_SEARCH), AiMenu.SummaryAndOrganizeAndContact, search)
        items.click("Not junk")
        items.click("Mark as unread")
        items.click("Clear flag")
        assertEquals(listOf(EmailToolbarId.NotJunk, EmailToolbarId.MarkAsUnRead, EmailToolbarId.FollowClear), sent.map { it.toolbarId })
        assertTrue(items.filterIsInstance<ContextTextEntry>().none { it.text == "Report junk" })
    }

    @Test
    fun `in the Important or Other inbox the menu moves the sender to the other one`() {
        val inbox = Folder(1, 1, "inbox", "Inbox", Folder.TYPE_INBOX)
        // Each call composes a fresh menu. From the Important inbox it offers moving the sender to
        // Other, and from the Other inbox it offers the reverse.
        val (important, toOther) = items(inbox, AiMenu.None, inbox = FocusedInbox.InboxImportant)
        important.click("Remove from Important")
        val (other, toImportant) = items(inbox, AiMenu.None, inbox = FocusedInbox.InboxOther)
        other.click("Add to Important")
        assertEquals(listOf(EmailToolbarId.ChangeToOther, EmailToolbarId.ChangeToImportant), (toOther + toImportant).map { it.toolbarId })
    }

    @Test
    fun `a row's AI summary takes feedback and an Outbox row sends again`() = runComposeUiTest {
        val sent = mutableListOf<Any>()
        val outbox = Folder(4, 1, "outbox", "Outbox", Folder.TYPE_OUTBOX)
        setContent {
            RendaVanThemePreview {
                // An Outbox parent row with AI shown and no feedback yet. onAction records toolbar
                // ids, and onSendFeedback records the feedback's positive flag.
                ConversationItemVertical(Account(1, "alice@example.com", "Alice", "eas", 0), outbox, ConversationType.Parent, isRead = true,
                    sender = "me", sentAt = "", subject = "Retry me", snippet = null, priority = 1, searchState = null, messageClass = null,
                    showAttachment = false, isFlagged = false, priorityFocusInbox = null, isHovered = false, isDraft = false, showAi = true,
                    aiFeedback = null, onAction = { sent += it.toolbarId }, onSendFeedback = { sent += it.positive }, mailboxId = 4,
                    aiProgress = emptySet(), categories = emptyList(), summaryLoading = null)
            }
        }
        onNodeWithContentDescription("Not helpful").performClick()
        // The send-again control is found by using the enum name as its content description.
        onNodeWithContentDescription(EmailToolbarId.SendAgain.name).performClick()
        // Not helpful sends positive = false first, and then the row sends SendAgain.
        assertEquals(listOf<Any>(false, EmailToolbarId.SendAgain), sent)
    }
}
