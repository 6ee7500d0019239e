/*
 * Builds the mail drawer's state: every account with its folder tree, its enabled inbox categories
 * and its starred and unread virtual folders, plus an ordered favourites list, all carrying unread
 * counts. The init block combines the account and folder flows, a counter bumped on each mail
 * change, the favourite ids and the collapsed folder ids, and rebuilds every list through build
 * whenever any of them changes. Create, rename, move, delete and empty all run through edit, which
 * shows progress and reports a MessagingException; delete and empty first wait for a confirmation
 * dialog. Favourites and the collapsed folders and accounts are read from a JSON file at creation
 * and written back on every change.
 */
package so.rework.app.ui.screens.mail.drawer

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.interactor.message.ImportEmailInteractor
import com.ninefolders.hd3.data.message.MailFolderActions
import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.VirtualMailbox
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.FolderView
import com.ninefolders.hd3.domain.model.virtual.MessageFilterOption
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONArray
import so.rework.app.data.ServiceLocator
import so.rework.app.data.manager.newErrorNow
import so.rework.app.ui.dropdrop.DragData
import so.rework.app.ui.model.ConversationViewData
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.MenuActionId
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.ShowUiProgress
import so.rework.app.ui.model.StringValue
import so.rework.app.ui.model.drawer.ImportMessageStatus
import so.rework.app.ui.screens.base.component.DefaultUserActionDialogComponent
import so.rework.app.ui.screens.base.component.UserActionDialogComponent
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.confirm_delete_folder
import app.rendavan.desktop.desktop.generated.resources.confirm_empty_folder
import app.rendavan.desktop.desktop.generated.resources.create
import app.rendavan.desktop.desktop.generated.resources.delete
import app.rendavan.desktop.desktop.generated.resources.empty_folder
import app.rendavan.desktop.desktop.generated.resources.move_folder
import app.rendavan.desktop.desktop.generated.resources.new_folder
import app.rendavan.desktop.desktop.generated.resources.rename
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_forums
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_promotions
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_social
import app.rendavan.desktop.desktop.generated.resources.use_inbox_category_updates
import org.jetbrains.compose.resources.getString

/** Gmail's inbox categories: the bit of each in the mailbox settings' options, its category's server id and its name. */
private val INBOX_CATEGORIES = listOf(
    Triple(2, "social", Res.string.use_inbox_category_social), Triple(3, "promotions", Res.string.use_inbox_category_promotions),
    Triple(4, "updates", Res.string.use_inbox_category_updates), Triple(5, "forums", Res.string.use_inbox_category_forums),
)

/** The unread messages of [folder], as the drawer and the navigation rail count them. */
internal suspend fun folderUnreadCount(account: Account, folder: Folder): Int =
    ServiceLocator.conversationRepository.getMessages(account, folder,
        MessageOption(filters = setOf(MessageFilterOption.Unread)).apply { useConversation = false }).size

/** The mail drawer: accounts, their folders with unread counts, favourites, and the folder edits. */
interface NavigationMailDrawerComponent : UserActionDialogComponent {
    /**
     * In the default implementation, the slot's child is either a FolderEditDialogComponent or a
     * FolderMoveDialogComponent.
     */
    val dialog: Value<ChildSlot<*, Any>>
    val favoriteList: StateFlow<List<FolderView>>
    val folderList: StateFlow<List<FolderView>>
    val accounts: StateFlow<List<Account>>
    /**
     * Keyed by account id; an account missing from the map has no recorded choice.
     */
    val categoryExpanded: StateFlow<Map<Long, Boolean>>
    val currentFolder: StateFlow<Folder?>
    val searchState: StateFlow<SearchState?>
    val showProgress: StateFlow<ShowUiProgress>
    val importMessageStatus: StateFlow<ImportMessageStatus>
    val inboxCategoryList: StateFlow<List<FolderView>>
    val favoriteExpanded: StateFlow<Boolean>
    val accountsCollapsed: StateFlow<Set<Long>>

    fun onImportMessages(folder: Folder, paths: List<java.nio.file.Path>)
    fun onMoreMenuAction(accountId: Long, id: MenuActionId)
    fun updateAccountCollapsed(accountId: Long, collapsed: Boolean)
    fun updateCategoryExpanded(accountId: Long, expanded: Boolean)
    fun updateFavoriteExpanded(expanded: Boolean)
    fun updateFavoriteOrder(favorites: List<FolderView>)
    fun onItemSelected(folder: Folder)
    fun onExpand(folder: Folder, expanded: Boolean)
    fun showCreateFolder(folder: Folder?)
    fun updateFavorite(folder: Folder, favorite: Boolean)
    fun dropMoveToMessage(folder: Folder, conversation: DragData)
    fun showRenameFolder(folder: Folder)
    fun deleteFolder(folder: Folder)
    fun emptyFolder(folder: Folder)
    fun refreshFolder(folder: Folder)
    fun moveFolder(folder: Folder)
    fun dropMoveToFolder(source: Folder, target: Folder)
}

/**
 * Builds the drawer over the store's folders. [currentFolder] is the pane's open folder;
 * [onFolderSelected] opens another; [onDropMessages] moves dropped conversations (null: the
 * checked ones) into a folder. Favourites, their order and the collapsed sections are kept in
 * mail-drawer.json in the data folder.
 */
class DefaultNavigationMailDrawerComponent(
    componentContext: ComponentContext,
    override val currentFolder: StateFlow<Folder?>,
    override val searchState: StateFlow<SearchState?>,
    private val onFolderSelected: (Folder) -> Unit,
    private val onDropMessages: suspend (Folder, ConversationViewData?) -> Unit,
) : NavigationMailDrawerComponent, ComponentContext by componentContext,
    UserActionDialogComponent by DefaultUserActionDialogComponent() {
    /**
     * Tied to the component's lifecycle and cancelled with it; Main.immediate starts work at once
     * when the call already comes from the main thread.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    /**
     * Every JSON read and write below goes through this one file.
     */
    private val prefs = JsonFile(java.io.File(ServiceLocator.dataDir, "mail-drawer.json"))
    private val folderActions = MailFolderActions(
        ServiceLocator.accountServer, ServiceLocator.syncManager, ServiceLocator.accountRepository,
        ServiceLocator.conversationRepository, ServiceLocator.messageRepository, ServiceLocator.mailActions,
    )

    /**
     * A missing key gives an empty list.
     */
    private fun readIds(key: String): List<Long> = prefs.read { root ->
        root.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getLong(it) } }
    } ?: emptyList()

    /**
     * Replaces the whole array stored under key on each call.
     */
    private fun writeIds(key: String, ids: Collection<Long>) = prefs.write { it.put(key, JSONArray(ids.toList())) }

    /** Favourite folder ids in their order; null until the user changed them (each inbox then). */
    private val favoriteIds = MutableStateFlow(prefs.read { if (it.has("favorites")) readIds("favorites") else null })
    /**
     * One set for all accounts, keyed by folder id; a folder in it is still shown, but its
     * descendants are not.
     */
    private val collapsedFolders = MutableStateFlow(readIds("collapsedFolders").toSet())
    private val _accountsCollapsed = MutableStateFlow(readIds("collapsedAccounts").toSet())
    override val accountsCollapsed: StateFlow<Set<Long>> = _accountsCollapsed.asStateFlow()
    /**
     * Not stored, so favourites open expanded at every start; the same holds for
     * _categoryExpanded.
     */
    private val _favoriteExpanded = MutableStateFlow(true)
    override val favoriteExpanded: StateFlow<Boolean> = _favoriteExpanded.asStateFlow()
    private val _categoryExpanded = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    override val categoryExpanded: StateFlow<Map<Long, Boolean>> = _categoryExpanded.asStateFlow()
    private val _accounts = MutableStateFlow<List<Account>>(emptyList())
    override val accounts: StateFlow<List<Account>> = _accounts.asStateFlow()
    private val _folderList = MutableStateFlow<List<FolderView>>(emptyList())
    override val folderList: StateFlow<List<FolderView>> = _folderList.asStateFlow()
    private val _favoriteList = MutableStateFlow<List<FolderView>>(emptyList())
    override val favoriteList: StateFlow<List<FolderView>> = _favoriteList.asStateFlow()
    private val _inboxCategoryList = MutableStateFlow<List<FolderView>>(emptyList())
    override val inboxCategoryList: StateFlow<List<FolderView>> = _inboxCategoryList.asStateFlow()
    private val _showProgress = MutableStateFlow(ShowUiProgress.Hide)
    override val showProgress: StateFlow<ShowUiProgress> = _showProgress.asStateFlow()
    private val _importMessageStatus = MutableStateFlow<ImportMessageStatus>(ImportMessageStatus.Idle)
    override val importMessageStatus: StateFlow<ImportMessageStatus> = _importMessageStatus.asStateFlow()

    /**
     * Only one folder dialog is open at a time; activating another config replaces the current
     * one.
     */
    private val dialogNavigation = SlotNavigation<DialogConfig>()
    private sealed interface DialogConfig {
        // parent is where a new folder goes, null for the top level; a non-null folder makes the
        // dialog a rename of that folder.
        data class Edit(val parent: Folder?, val accountId: Long, val folder: Folder?) : DialogConfig
        // Targets are fixed when the dialog is created: the account's folders, leaving out the
        // folder itself, its direct children and virtual folders.
        data class Move(val folder: Folder) : DialogConfig
    }

    /**
     * With a null serializer, the open dialog is not saved and restored with the component's
     * state.
     */
    override val dialog: Value<ChildSlot<*, Any>> = childSlot(
        source = dialogNavigation, serializer = null, key = "folderDialog", handleBackButton = true,
    ) { config, _ ->
        when (config) {
            is DialogConfig.Edit -> FolderEditDialogComponent(
                title = if (config.folder == null) Res.string.new_folder else Res.string.rename,
                confirm = if (config.folder == null) Res.string.create else Res.string.rename,
                initialName = config.folder?.name.orEmpty(),
                onConfirm = { name ->
                    dialogNavigation.dismiss()
                    edit {
                        // The dialog is dismissed before the edit starts, so the progress
                        // indicator covers the wait instead of the dialog.
                        if (config.folder == null) folderActions.create(config.accountId, config.parent, name)
                        else folderActions.rename(config.folder, name)
                    }
                },
                onDismiss = { dialogNavigation.dismiss() },
            )
            is DialogConfig.Move -> FolderMoveDialogComponent(
                folder = config.folder,
                targets = ServiceLocator.folderRepository.getFolders(config.folder.accountId)
                    .filter { it.id != config.folder.id && !it.isVirtualFolder && it.parentId != config.folder.id },
                onMove = { target ->
                    dialogNavigation.dismiss()
                    edit { folderActions.move(config.folder, target) }
                },
                onDismiss = { dialogNavigation.dismiss() },
            )
        }
    }

    init {
        val accountFlow = ServiceLocator.accountRepository.accounts
        // The mail-change events are turned into a counter StateFlow. combine needs a first value
        // from every source before it emits, and the counter supplies 0 at once; each increment is
        // a new value, so every event re-runs build even though its content is not used.
        combine(accountFlow, ServiceLocator.folderRepository.folders, ServiceLocator.appChangeNotifier.mailChanged.let { flow ->
            MutableStateFlow(0).also { counter -> flow.onEach { counter.value++ }.launchIn(scope) }
        }, favoriteIds, collapsedFolders) { accounts, folders, _, favorites, collapsed ->
            build(accounts.map { it.toUiMapper() }, folders, favorites, collapsed)
        }.launchIn(scope)
    }

    /**
     * Rebuilds every list from scratch and then publishes them; each folder's unread count is
     * queried while its view is built.
     */
    private suspend fun build(accounts: List<Account>, folders: List<Folder>, favorites: List<Long>?, collapsed: Set<Long>) {
        _accounts.value = accounts
        val views = mutableListOf<FolderView>()
        val byId = HashMap<Long, FolderView>()
        val categoryViews = mutableListOf<FolderView>()
        for (account in accounts) {
            // Each account starts with a header row: a view with no folder, whose path text is the
            // account's email address.
            views += FolderView(account, null, 0, false, account.emailAddress)
            val own = folders.filter { it.accountId == account.id }
            suspend fun add(folder: Folder, level: Int, path: String) {
                // Once favourites are stored, a folder is marked by membership; before the user
                // has changed any, inboxes count as favourites.
                val favorite = if (favorites?.contains(folder.id) ?: folder.isInbox) 1 else 0
                // The path argument is the parent path plus "/" plus the name: a root Inbox gets
                // "/Inbox", and its child Work gets "/Inbox/Work".
                val view = FolderView(account, folder.copy(favorites = favorite, unreadCount = folderUnreadCount(account, folder)), level, false, "$path/${folder.name}")
                views += view
                byId[folder.id] = view
                // Children of a collapsed folder are skipped; the others are sorted by lowercase
                // name, with null names first.
                if (folder.id !in collapsed) {
                    own.filter { it.parentId == folder.id }.sortedBy { it.name?.lowercase() }.forEach { add(it, level + 1, view.fullPath) }
                }
            }
            // A root is any folder whose parent is not among the account's own folders, so a
            // folder whose parent is missing still appears at the top level.
            val roots = own.filter { f -> own.none { it.id == f.parentId } }
            // Non-mail folders come first in ascending type order, then mail folders; each group
            // is sorted by lowercase name. For example, a folder of a lower non-mail type comes
            // before one of a higher type, and both come before any TYPE_MAIL folder.
            roots.sortedWith(compareBy({ if (it.type == Folder.TYPE_MAIL) 1 else 0 }, { if (it.type == Folder.TYPE_MAIL) 0 else it.type }, { it.name?.lowercase() }))
                .forEach { add(it, 0, "") }
            // Categories are added as top-level rows after the tree, and each category's own row
            // is also collected into categoryViews.
            inboxCategories(account).forEach { add(it, 0, ""); categoryViews += views.last() }
            // Starred and Unread are added at the end of each account and never enter byId, so
            // they cannot appear in the favourites list.
            listOf(Folder.TYPE_STARRED, Folder.TYPE_UNREAD).forEach { type ->
                val virtual = Folder(VirtualMailbox.getVirtualMailboxId(account.id, type), account.id, null, null, type, protocolType = account.protocolType)
                views += FolderView(account, virtual, 0, false, "/$type")
            }
        }
        _folderList.value = views
        _inboxCategoryList.value = categoryViews
        // With nothing stored, the inboxes form the favourites in drawer order; a stored id with
        // no view, such as a deleted folder, is skipped.
        val favoriteOrder = favorites ?: views.mapNotNull { v -> v.folder?.takeIf { it.isInbox }?.id }
        // favoriteChild marks the copies shown in the favourites section; the tree keeps the
        // original views.
        _favoriteList.value = favoriteOrder.mapNotNull { byId[it]?.copy(favoriteChild = true) }
    }

    /** The inbox categories (folders of type [Folder.TYPE_CATEGORY]) that [account]'s mailbox settings switch on, each gathering its category's inbox mail. */
    private suspend fun inboxCategories(account: Account): List<Folder> {
        val settings = ServiceLocator.preferenceRepository.getAccountSettings(account.id)
        if (!settings.useInboxCategories) return emptyList()
        // Bit n of inboxCategoryOptions switches a category on: options 44 (binary 101100) has
        // bits 2, 3 and 5 set, giving social, promotions and forums. Each folder id puts the bit
        // above TYPE_CATEGORY, e.g. (3 shl 8) or TYPE_CATEGORY for promotions, so each category
        // has a distinct virtual id.
        return INBOX_CATEGORIES.filter { (bit, _, _) -> settings.inboxCategoryOptions and (1 shl bit) != 0 }.map { (bit, serverId, name) ->
            Folder(VirtualMailbox.getVirtualMailboxId(account.id, (bit shl 8) or Folder.TYPE_CATEGORY), account.id, serverId, getString(name),
                Folder.TYPE_CATEGORY, protocolType = account.protocolType, inboxCategory = bit)
        }
    }

    /** Runs a folder edit behind the progress dialog; a refused edit shows the error. */
    private fun edit(progress: ShowUiProgress = ShowUiProgress.EditFolder, block: suspend () -> Unit) {
        // Progress is shown for the whole block and hidden in finally, on cancellation as well;
        // only a MessagingException is caught here.
        scope.launch {
            _showProgress.value = progress
            try {
                block()
            } catch (e: MessagingException) {
                LogTimber.w("Folder edit failed: %s", e.message)
                report(e)
            } finally {
                _showProgress.value = ShowUiProgress.Hide
            }
        }
    }

    override fun onImportMessages(folder: Folder, paths: List<java.nio.file.Path>) {
        scope.launch {
            // Starts at 0 of paths.size before the interactor reports. Each report sets a
            // percentage: 3 of 8 done gives 3*100/8 = 37 by integer division, and a total of 0
            // shows 100.
            _importMessageStatus.value = ImportMessageStatus.Loading(0, paths.size, 0)
            try {
                ImportEmailInteractor(ServiceLocator)(folder, paths) { done, total ->
                    _importMessageStatus.value = ImportMessageStatus.Loading(done, total, if (total == 0) 100 else done * 100 / total)
                }
            } catch (e: MessagingException) {
                report(e)
            } finally {
                // Back to Idle whether the import finished, failed or was cancelled.
                _importMessageStatus.value = ImportMessageStatus.Idle
            }
        }
    }

    override fun onMoreMenuAction(accountId: Long, id: MenuActionId) {
        // Menu ids other than these two do nothing here.
        when (id) {
            MenuActionId.SyncNow -> ServiceLocator.syncManager.requestSync(accountId)
            MenuActionId.CreateFolder -> dialogNavigation.activate(DialogConfig.Edit(null, accountId, null))
        }
    }

    override fun updateAccountCollapsed(accountId: Long, collapsed: Boolean) {
        // Written at once, so the collapsed accounts are still collapsed after a restart.
        _accountsCollapsed.value = if (collapsed) _accountsCollapsed.value + accountId else _accountsCollapsed.value - accountId
        writeIds("collapsedAccounts", _accountsCollapsed.value)
    }

    override fun updateCategoryExpanded(accountId: Long, expanded: Boolean) {
        // Kept in memory only; this state is never written to the file.
        _categoryExpanded.value = _categoryExpanded.value + (accountId to expanded)
    }

    override fun updateFavoriteExpanded(expanded: Boolean) {
        _favoriteExpanded.value = expanded
    }

    /**
     * Header rows, which have no folder, are dropped from the stored order.
     */
    override fun updateFavoriteOrder(favorites: List<FolderView>) = storeFavorites(favorites.mapNotNull { it.folder?.id })

    private fun storeFavorites(ids: List<Long>) {
        // Setting the flow makes the combine in init rebuild every list.
        favoriteIds.value = ids
        writeIds("favorites", ids)
    }

    override fun onItemSelected(folder: Folder) = onFolderSelected(folder)

    override fun onExpand(folder: Folder, expanded: Boolean) {
        // collapsedFolders also feeds the combine, so expanding or collapsing a folder rebuilds
        // the whole tree.
        collapsedFolders.value = if (expanded) collapsedFolders.value - folder.id else collapsedFolders.value + folder.id
        writeIds("collapsedFolders", collapsedFolders.value)
    }

    override fun showCreateFolder(folder: Folder?) {
        // With no parent folder, the new folder goes to the first account; at least one account
        // must be loaded, or first() throws NoSuchElementException.
        dialogNavigation.activate(DialogConfig.Edit(folder, folder?.accountId ?: _accounts.value.first().id, null))
    }

    override fun updateFavorite(folder: Folder, favorite: Boolean) {
        // Before any choice has been stored, the current favourites list seeds it. Adding removes
        // the id and then appends it, so [1, 4] plus 7 gives [1, 4, 7], and adding 1 again gives
        // [4, 1]; removing just drops the id.
        val current = favoriteIds.value ?: _favoriteList.value.mapNotNull { it.folder?.id }
        storeFavorites(if (favorite) (current - folder.id) + folder.id else current - folder.id)
    }

    override fun dropMoveToMessage(folder: Folder, conversation: DragData) {
        scope.launch {
            try {
                // A drag payload that is not ConversationViewData is passed on as null.
                onDropMessages(folder, conversation.dragData as? ConversationViewData)
            } catch (e: MessagingException) {
                report(e)
            }
        }
    }

    /**
     * Falls back to the exception type's text when the exception has no message.
     */
    private fun report(e: MessagingException) =
        ServiceLocator.errorsManager.report(newErrorNow(e, null, StringValue.String(e.message ?: e.exceptionType.toString())))

    override fun showRenameFolder(folder: Folder) {
        // parent is null and folder is set, which makes the edit dialog a rename.
        dialogNavigation.activate(DialogConfig.Edit(null, folder.accountId, folder))
    }

    override fun deleteFolder(folder: Folder) {
        scope.launch {
            val info = DialogInfo(StringValue(Res.string.delete), StringValue.Res(Res.string.confirm_delete_folder, folder.name.orEmpty()), positive = Res.string.delete)
            if (showUserActionDialogAndWait(info) == DialogUserAction.Ok) edit {
                val folders = ServiceLocator.folderRepository.getFolders(folder.accountId)
                // Gathers the folder and all its descendants. Starting from {A}, each step adds
                // the folders whose parent is in the set, and a step that adds nothing ends the
                // sequence: with A→B→C this gives {A}, {A,B}, {A,B,C}, and last() is the full set.
                val gone = generateSequence(setOf(folder.id)) { ids -> (ids + folders.filter { it.parentId in ids }.map { it.id }).takeIf { it.size > ids.size } }.last()
                folderActions.delete(folder)
                // The whole subtree leaves the favourites; when favourites were never stored,
                // nothing is written.
                favoriteIds.value?.let { ids -> storeFavorites(ids - gone) }
            }
        }
    }

    override fun emptyFolder(folder: Folder) {
        scope.launch {
            val info = DialogInfo(StringValue(Res.string.empty_folder), StringValue.Res(Res.string.confirm_empty_folder, folder.name ?: ""), positive = Res.string.empty_folder)
            // Empty shows its own progress kind instead of the default EditFolder.
            if (showUserActionDialogAndWait(info) == DialogUserAction.Ok) edit(ShowUiProgress.EmptyFolder) { folderActions.empty(folder) }
        }
    }

    override fun refreshFolder(folder: Folder) {
        // A combined-account folder syncs every account; any other folder syncs only its own
        // account.
        if (folder.isCombinedAccount()) ServiceLocator.syncManager.requestSyncAll() else ServiceLocator.syncManager.requestSync(folder.accountId)
    }

    override fun moveFolder(folder: Folder) {
        dialogNavigation.activate(DialogConfig.Move(folder))
    }

    override fun dropMoveToFolder(source: Folder, target: Folder) {
        // Ignored for a drop onto itself, for a system folder as the source and for a virtual
        // folder as the target.
        if (source.id == target.id || source.isSystemFolder() || target.isVirtualFolder) return
        edit { folderActions.move(source, target) }
    }
}
