/*
 * Rebuilds the mail list held by DefaultMailListComponent and publishes it as view data grouped
 * into time sections. On a refresh it fetches conversations for the current folder, virtual folder
 * or search, then drops the ones the stores mark as handled, reloads categories and trims the
 * selection. Without a refresh it only re-filters the list already cached on the owner. Both paths
 * then group owner.conversations into sections and emit the result. The task reads and writes the
 * owner's state directly, so owner.conversations must be set before the grouping loop reads it.
 */
package so.rework.app.ui.screens.mail.list

import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.MessageFilterOption
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.collections.immutable.toImmutableList
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.screens.mail.list.component.Section
import so.rework.app.ui.screens.mail.list.component.TimeBaseSectionItem

internal class InvalidateListTask(
    private val withRefresh: Boolean,
    private val owner: DefaultMailListComponent,
    private val showFirstDetail: Boolean,
) {
    suspend operator fun invoke() {
        val folder = owner._currentFolder.value
        if (withRefresh) {
            // Ids saved earlier under this folder's store type go into excludedIds, so the query
            // leaves them out.
            val lastIds = owner.emailIdStore.get(owner.idStoreType(folder))
            val filters = owner._messageFilterOptions.value
            val messageOption = MessageOption(filters = filters, excludedIds = lastIds).apply {
                this.focusInboxOption = owner.selectedFocusedInbox()
                this.useConversation = owner.preferenceRepository.organizeByThread
                this.keepCurrentConversationId = owner.keepCurrentConversationId
            }
            val searchParams = owner.searchParams
            // Only virtual folders return mailbox ids to exclude; regular folders and searches
            // pair their result with an empty list, so the later mailbox filter keeps every
            // conversation.
            val (newConversations, excludeMailboxIds) = if (searchParams == null) {
                if (folder.isVirtualFolder) {
                    owner.conversationRepository.getVirtualMessages(owner.account, folder, messageOption)
                } else {
                    val conversations = owner.conversationRepository.getMessages(owner.account, folder, messageOption)
                    conversations to emptyList<Long>()
                }
            } else {
                owner.conversationRepository.getSearchMessages(
                    owner.account,
                    folder.id,
                    searchParams.query,
                    messageOption,
                ) to emptyList<Long>()
            }

            // Unread tabs are cleared unless this is an inbox with focused-inbox items, in which
            // case the delayed checker recomputes them.
            if (folder.isInbox && owner._focusedInboxItems.value.isNotEmpty()) {
                owner.delayUnreadInboxChecker.refresh()
            } else {
                owner._unreadTabs.emit(emptyList())
            }

            // The next detail view may open only on the first page of a search (offset 0) and only
            // when the caller asked for it.
            val showNextDetailView = searchParams != null && searchParams.offset == 0 && showFirstDetail

            owner.categories = owner.categoryRepository.getCategoriesByAccountId(owner.currentAccount.value.id)
                .map { it.toUiMapper() }

            val keepFilterEmail = (folder.type == Folder.TYPE_SEARCH
                    && owner.searchParams?.mailboxType == Folder.TYPE_SEARCH)

            // For unread, junk and kept-filter searches, or when the Unread filter is on, the
            // fetched ids are saved so the next refresh passes them as excludedIds.
            var visibleConversations = if (folder.type == Folder.TYPE_UNREAD
                || folder.type == Folder.TYPE_JUNK
                || keepFilterEmail
                || MessageFilterOption.Unread in owner.messageFilterOptions.value
                || (searchParams != null && searchParams.hasKeepFilter())
            ) {
                owner.emailIdStore.put(newConversations.map { it.id.rawId }, owner.idStoreType(folder))
                newConversations.filter { it.mailboxId !in excludeMailboxIds }
            } else {
                newConversations
            }

            // A conversation is hidden when emailStateStore returns true for this folder, search
            // and raw id.
            visibleConversations = visibleConversations.filterNot { owner.emailStateStore.get(folder, owner.searchParams, it.id.rawId) }

            // The previous list is kept so showNextDetailViewIfNeed can compare it with the new
            // one.
            val old = owner.conversations
            owner.conversations = visibleConversations
            owner.showNextDetailViewIfNeed(old, visibleConversations, showNextDetailView)

            // Selected entries whose raw id no longer appears among any conversation's ids are
            // removed from the selection.
            val allId = owner.conversations.flatMap { it.ids }
            owner.conversationSelectionSet.removeIf { it?.id?.rawId !in allId }
        } else {
            val old = owner.conversations
            // Nothing is fetched here; only the state-store filter is applied again to the cached
            // list.
            owner.conversations = owner.conversations.filterNot { owner.emailStateStore.get(folder, owner.searchParams, it.id.rawId) }
            val visibleConversations = owner.conversations
            if (visibleConversations.isNotEmpty()) {
                owner.showNextDetailViewIfNeed(old, visibleConversations, false)
            } else {
                // If filtering leaves nothing, the owner is told the list is empty instead of
                // picking a next detail view.
                owner.onConversationClear()
            }
        }

        val timeSections = TimeBaseSectionItem()
        var section: Section? = null
        val viewData = mutableListOf<ConversationViewData>()

        // The first conversation and each one whose section id differs from the previous one get a
        // section header; for sections A, A, B the items get a header, none, then a header.
        owner.conversations.forEach { conversation ->
            val newSection = timeSections.calculateSection(conversation)
            val item = when (section) {
                null -> {
                    section = newSection
                    owner.createConversationViewData(conversation, newSection)
                }
                else -> {
                    if (newSection.id() == section?.id()) {
                        owner.createConversationViewData(conversation)
                    } else {
                        section = newSection
                        owner.createConversationViewData(conversation, newSection)
                    }
                }
            }

            viewData.add(item)
        }

        // The list is made immutable before it is emitted, so later edits to viewData cannot reach
        // the emitted value.
        owner._viewConversations.emit(viewData.toImmutableList())
    }
}
