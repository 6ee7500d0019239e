/*
 * Turns the state of a selected mail into an ordered list of context-menu elements. That state is
 * its folder, read state, flag value, AI availability, focused inbox and search state. Each text
 * entry's click handler forwards one EmailToolbarAction to the single onContextMenuAction
 * callback. The AiMenu value picks the AI block, and an optional refresh submenu sends the Force
 * variant of the toolbar id for the same features. Labels come from stringResource, so the
 * function must run inside a composition.
 */
package so.rework.app.ui.components.contextmenu

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.add_important_sender
import app.rendavan.desktop.desktop.generated.resources.ai_action_extract_contacts
import app.rendavan.desktop.desktop.generated.resources.ai_action_organize
import app.rendavan.desktop.desktop.generated.resources.ai_action_summarize
import app.rendavan.desktop.desktop.generated.resources.ai_actions
import app.rendavan.desktop.desktop.generated.resources.ai_actions_refresh
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.flag_to_clear
import app.rendavan.desktop.desktop.generated.resources.flag_to_follow_up
import app.rendavan.desktop.desktop.generated.resources.mark_as_read
import app.rendavan.desktop.desktop.generated.resources.mark_as_unread
import app.rendavan.desktop.desktop.generated.resources.move_to
import app.rendavan.desktop.desktop.generated.resources.move_to_archive
import app.rendavan.desktop.desktop.generated.resources.move_to_junk
import app.rendavan.desktop.desktop.generated.resources.not_junk
import app.rendavan.desktop.desktop.generated.resources.remove_important_sender
import app.rendavan.desktop.desktop.generated.resources.report_junk

import com.ninefolders.hd3.domain.model.AiFeature
import com.ninefolders.hd3.domain.model.FocusedInbox
import com.ninefolders.hd3.domain.model.virtual.Folder

import so.rework.app.ui.components.contextmenu.OxContextMenuElement.ContextListEntry
import so.rework.app.ui.components.contextmenu.OxContextMenuElement.ContextSeparator
import so.rework.app.ui.components.contextmenu.OxContextMenuElement.ContextTextEntry
import so.rework.app.ui.model.AiMenu
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.toolbar.EmailToolbarAction
import so.rework.app.ui.model.toolbar.EmailToolbarId

/**
 * Builds the mail context menu in display order: AI group, Delete, then move, read-state, flag,
 * the sender's Important / Other inbox ([focusedInbox], the one shown) and junk entries. The supplier lambdas are read while the list is built, and supportJunkReport may
 * be read twice.
 */
@Composable
fun MailContextMenuItems(
    searchState: SearchState.MailSearchState?,
    folder: Folder,
    isRead: Boolean?,
    flagFavorites: Int,
    isShowAiMenu: () -> AiMenu,
    isShowForceAiMenu: () -> Boolean,
    supportJunkReport: () -> Boolean,
    isCombinedMessage: () -> Boolean,
    focusedInbox: FocusedInbox? = null,
    onContextMenuAction: (EmailToolbarAction) -> Unit,
): List<OxContextMenuElement> {
    // Entries are appended in display order and this same list is returned from both exits, so the
    // order of the add calls is the order of the menu.
    val menuItems = mutableListOf<OxContextMenuElement>()

    // Read once and kept, so the when branch and both later SummaryAndOrganizeAndContact checks
    // see the same value.
    val aiMenu = isShowAiMenu()
    // None hides the regular AI group; any other value shows it. Example: None with
    // isShowForceAiMenu true yields only the refresh submenu of three entries, with no separator
    // after it.
    when (aiMenu) {
        AiMenu.None -> {
            // With no regular group, this refresh submenu always lists all three features, while
            // in the else branch contact extraction depends on aiMenu.
            if (isShowForceAiMenu()) {
                val subItems = mutableListOf<OxContextMenuElement>()
                subItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_summarize),
                    ) {
                        // The three entries differ only in the AiFeature passed; every one here
                        // uses ForceAISummaryAndOrganize.
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.ForceAISummaryAndOrganize,
                                aiFeature = AiFeature.AiSummary
                            )
                        )
                    }
                )
                subItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_organize),
                    ) {
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.ForceAISummaryAndOrganize,
                                aiFeature = AiFeature.AiExtraction
                            )
                        )
                    }
                )

                subItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_extract_contacts),
                    ) {
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.ForceAISummaryAndOrganize,
                                aiFeature = AiFeature.AiExtractContact
                            )
                        )
                    }
                )

                // Added with no trailing separator, so in the None case Delete directly follows
                // the refresh submenu.
                menuItems.add(
                    ContextListEntry(
                        stringResource(Res.string.ai_actions_refresh),
                        icon = { Icon(Icons.Default.MailMoveTo, contentDescription = null) },
                        subItems = subItems
                    )
                )
            }
        }

        else -> {
            // Summary and organize are offered for every aiMenu value other than None.
            val subItems = mutableListOf<OxContextMenuElement>()
            subItems.add(
                ContextTextEntry(
                    stringResource(Res.string.ai_action_summarize),
                ) {
                    onContextMenuAction(
                        EmailToolbarAction(
                            EmailToolbarId.AISummaryAndOrganize,
                            aiFeature = AiFeature.AiSummary
                        )
                    )
                }
            )
            subItems.add(
                ContextTextEntry(
                    stringResource(Res.string.ai_action_organize),
                ) {
                    onContextMenuAction(
                        EmailToolbarAction(
                            EmailToolbarId.AISummaryAndOrganize,
                            aiFeature = AiFeature.AiExtraction
                        )
                    )
                }
            )

            // Contact extraction appears only for SummaryAndOrganizeAndContact; any other non-None
            // value gives a two-entry submenu.
            if (aiMenu == AiMenu.SummaryAndOrganizeAndContact) {
                subItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_extract_contacts),
                    ) {
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.AISummaryAndOrganize,
                                aiFeature = AiFeature.AiExtractContact
                            )
                        )
                    }
                )
            }

            // The regular group sends AISummaryAndOrganize, while the refresh group below sends
            // ForceAISummaryAndOrganize for the same features.
            menuItems.add(
                ContextListEntry(
                    stringResource(Res.string.ai_actions),
                    icon = { Icon(Icons.Default.MailMoveTo, contentDescription = null) },
                    subItems = subItems
                )
            )
            // This call is made only when aiMenu is not None; the None branch makes its own call,
            // so the lambda is read once per build.
            if (isShowForceAiMenu()) {
                val refreshSubItems = mutableListOf<OxContextMenuElement>()
                // Mirrors the regular submenu entry for entry, so both submenus list the same
                // features. Example: SummaryAndOrganize with force true gives two submenus of two
                // entries each.
                refreshSubItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_summarize),
                    ) {
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.ForceAISummaryAndOrganize,
                                aiFeature = AiFeature.AiSummary
                            )
                        )
                    }
                )
                refreshSubItems.add(
                    ContextTextEntry(
                        stringResource(Res.string.ai_action_organize),
                    ) {
                        onContextMenuAction(
                            EmailToolbarAction(
                                EmailToolbarId.ForceAISummaryAndOrganize,
                                aiFeature = AiFeature.AiExtraction
                            )
                        )
                    }
                )

                if (aiMenu == AiMenu.SummaryAndOrganizeAndContact) {
                    refreshSubItems.add(
                        ContextTextEntry(
                            stringResource(Res.string.ai_action_extract_contacts),
                        ) {
                            onContextMenuAction(
                                EmailToolbarAction(
                                    EmailToolbarId.ForceAISummaryAndOrganize,
                                    aiFeature = AiFeature.AiExtractContact
                                )
                            )
                        }
                    )
                }

                menuItems.add(
                    ContextListEntry(
                        stringResource(Res.string.ai_actions_refresh),
                        icon = { Icon(Icons.Default.MailMoveTo, contentDescription = null) },
                        subItems = refreshSubItems
                    )
                )
            }
            // Only this branch adds a separator between the AI group and Delete.
            menuItems.add(ContextSeparator)
        }
    }


    // Delete is added for every folder, before the draft/outbox early return.
    menuItems.add(ContextTextEntry(
        stringResource(Res.string.delete),
    ) {
        onContextMenuAction(EmailToolbarId.Delete.toAction())
    })

    // Drafts and outbox get only the AI entries and Delete, with no move, read, flag,
    // focused-inbox or junk entries.
    if (folder.isDraft() || folder.isOutbox()) {
        return menuItems
    }

    // Archive, Move to junk and Move to are skipped together for combined messages; the read,
    // flag, focused-inbox and junk entries below still appear.
    if (!isCombinedMessage()) {
        menuItems.add(
            ContextTextEntry(
                stringResource(Res.string.move_to_archive),
        ) {
            onContextMenuAction(EmailToolbarId.MoveToArchive.toAction())
        }
        )

        // Shown only when the folder is neither sent nor spam and junk reporting is unsupported;
        // with reporting supported, the junk entry at the end is used instead. Short-circuiting
        // means supportJunkReport is not called for sent or spam folders.
        if (!folder.isSent() && !folder.isSpam() && !supportJunkReport()) {
            menuItems.add(
                ContextTextEntry(
                    stringResource(Res.string.move_to_junk),
            ) {
                onContextMenuAction(EmailToolbarId.MoveToJunk.toAction())
            }
            )
        }

        menuItems.add(
            ContextTextEntry(
                stringResource(Res.string.move_to),
            ) {
                onContextMenuAction(EmailToolbarId.Move.toAction())
            }
        )
    }

    // Read - Unread Item
    if (isRead == null) {
        // A null isRead gives two separate entries, Mark as read and Mark as unread, each sending
        // its own action.
        menuItems.add(ContextTextEntry(
            stringResource(Res.string.mark_as_read),
        ) {
            onContextMenuAction(EmailToolbarId.MarkAsRead.toAction())
        })
        menuItems.add(ContextTextEntry(
            stringResource(Res.string.mark_as_unread),
        ) {
            onContextMenuAction(EmailToolbarId.MarkAsUnRead.toAction())
        })
    } else {
        // A known state gives one entry that flips it: true shows Mark as unread and sends
        // MarkAsUnRead, false shows Mark as read and sends MarkAsRead.
        val textId = if (isRead) {
            stringResource(Res.string.mark_as_unread)
        } else {
            stringResource(Res.string.mark_as_read)
        }

        menuItems.add(ContextTextEntry(
            textId,
        ) {
            // The handler tests the captured isRead again, so the label and the action stay
            // paired.
            if (isRead) {
                onContextMenuAction(EmailToolbarId.MarkAsUnRead.toAction())
            } else {
                onContextMenuAction(EmailToolbarId.MarkAsRead.toAction())
            }
        })
    }
    // Flag Item
    run {
        // Only exactly 1 shows Flag to clear; 0, 2 or any other value shows Flag to follow up.
        val textId = if (flagFavorites == 1) {
            stringResource(Res.string.flag_to_clear)
        } else {
            stringResource(Res.string.flag_to_follow_up)
        }
        menuItems.add(ContextTextEntry(
            textId,
        ) {
            // The same equality test as the label, so FollowClear is sent only when the label
            // reads Flag to clear.
            if (flagFavorites == 1) {
                onContextMenuAction(EmailToolbarId.FollowClear.toAction())
            } else {
                onContextMenuAction(EmailToolbarId.FollowUp.toAction())
            }
        })
    }

    // In the Important or Other inbox, the sender moves to the other one.
    when (focusedInbox) {
        // A null focusedInbox, the default, or any other value falls through to the empty else and
        // adds no entry.
        FocusedInbox.InboxImportant -> menuItems.add(ContextTextEntry(stringResource(Res.string.remove_important_sender)) {
            onContextMenuAction(EmailToolbarId.ChangeToOther.toAction())
        })
        FocusedInbox.InboxOther -> menuItems.add(ContextTextEntry(stringResource(Res.string.add_important_sender)) {
            onContextMenuAction(EmailToolbarId.ChangeToImportant.toAction())
        })
        else -> {}
    }

    // The junk section needs a non-sent folder and junk reporting support, and it always starts
    // with a separator. Sent folders therefore get neither Report junk nor Move to junk.
    if (!folder.isSent() && supportJunkReport()) {
        menuItems.add(ContextSeparator)
        // A spam folder, or a search whose option folder has type 7 (junk), offers Not junk instead
        // of Report junk.
        val isNotJunk = folder.isSpam() || (folder.isSearch() && searchState?.searchOption?.folder?.type == Folder.TYPE_JUNK)
        // Example: a search folder whose searchState is null, or whose option has no folder,
        // compares null to TYPE_JUNK, so the label is Report junk.
        val textId = if (isNotJunk) {
            stringResource(Res.string.not_junk)
        } else {
            stringResource(Res.string.report_junk)
        }
        menuItems.add(ContextTextEntry(
            textId,
        ) {
            // Re-evaluates the isNotJunk condition from the same captured folder and searchState,
            // so NotJunk is sent exactly when the label reads Not junk.
            if (folder.isSpam() || (folder.isSearch() && searchState?.searchOption?.folder?.type == Folder.TYPE_JUNK)) {
                onContextMenuAction(EmailToolbarId.NotJunk.toAction())
            } else {
                onContextMenuAction(EmailToolbarId.ReportJunk.toAction())
            }
        })
    }

    // The accumulated list is returned as is, in add order, with separators only where added
    // above.
    return menuItems
}
