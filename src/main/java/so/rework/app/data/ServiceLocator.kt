/*
 * Builds the program's single service graph lazily and hands out its repositories and managers
 * through getters. The first getter call creates a Graph over the default data folder, and open
 * replaces it after stopping the old sync manager. Inside Graph, objects that need each other at
 * run time, such as the network and sync managers, are wired with lambdas that read the other's
 * current state when called. Several getters return one object under different interfaces, and
 * start and wakeUp trigger listening and syncing on the graph.
 */
package so.rework.app.data

import com.ninefolders.hd3.data.message.MailActions
import com.ninefolders.hd3.data.repository.AccountRepositoryImpl
import com.ninefolders.hd3.data.repository.CalendarRepositoryImpl
import com.ninefolders.hd3.data.repository.MailRepositoryImpl
import com.ninefolders.hd3.data.repository.PreferenceRepositoryImpl
import com.ninefolders.hd3.data.repository.WindowStateRepositoryImpl
import com.ninefolders.hd3.data.repository.WorkspaceRepositoryImpl
import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.data.store.LocalStore
import com.ninefolders.hd3.data.sync.SyncManager
import com.ninefolders.hd3.domain.chat.ChatAppManager
import com.ninefolders.hd3.domain.manager.AiIntelligenceController
import com.ninefolders.hd3.domain.manager.AppChangeNotifier
import com.ninefolders.hd3.domain.manager.AppStateManager
import com.ninefolders.hd3.domain.manager.CrashReportManager
import com.ninefolders.hd3.domain.manager.FileManager
import com.ninefolders.hd3.domain.manager.NetworkManager
import com.ninefolders.hd3.domain.platform.AppContext
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.CalendarRepository
import com.ninefolders.hd3.domain.repository.CategoryRepository
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.FolderRepository
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import com.ninefolders.hd3.domain.repository.WindowStateRepository
import com.ninefolders.hd3.domain.repository.WorkspaceRepository
import so.rework.app.data.manager.ErrorsManager
import so.rework.stub.ai.AiTextService
import so.rework.stub.server.AccountServer
import java.io.File

/**
 * Holds the program's repositories and managers. They are built on first use over the data folder
 * (system property "rendavan.data.dir", else the user's data directory) and the account server
 * (data folder named by "rendavan.server.dir"); [open] builds them over other folders.
 */
object ServiceLocator {
    /**
     * Properties initialize top to bottom, so an object passed by value must be declared above the
     * object that uses it. The settings, window-state, calendar and signature JSON files all sit
     * directly in dataDir.
     */
    private class Graph(val dataDir: File, serverDir: File?) {
        val store = LocalStore(dataDir)
        val server = AccountServer(serverDir)
        val appStateManager = AppStateManager()
        val errorsManager = ErrorsManager()
        val preferenceRepository = PreferenceRepositoryImpl(JsonFile(File(dataDir, "settings.json")))
        val windowStateRepository = WindowStateRepositoryImpl(JsonFile(File(dataDir, "window-state.json")))
        val chatAppManager = ChatAppManager()
        val shellManager = com.ninefolders.hd3.domain.manager.ShellManager()
        /**
         * Reads store.accounts.value at each call, so the chat repository sees the current account
         * list rather than the list present at construction.
         */
        val chatRepository = com.ninefolders.hd3.data.repository.ChatRepositoryImpl(server.chat) { store.accounts.value }
        /**
         * This lambda names syncManager, which is declared below, so NetworkManager must not run
         * it until Graph has finished building and syncManager is set.
         */
        val networkManager: NetworkManager = NetworkManager(appStateManager) { syncManager.requestSyncAll() }
        /**
         * Reachability is read fresh on each call rather than passed as a fixed value, so the sync
         * manager follows changes to it.
         */
        val syncManager = SyncManager(store, server, appStateManager) { networkManager.isNetworkReachable.value }
        /**
         * The repository calls this with an account to ask the sync manager to sync that account
         * by its id.
         */
        val accountRepository = AccountRepositoryImpl(store, server, preferenceRepository) { syncManager.requestSync(it.id) }
        // contacts: personal contacts, customer contacts and the organization directory
        val contactsServer = so.rework.stub.server.ContactsServer(serverDir)
        val contactRepository = com.ninefolders.hd3.data.repository.ContactRepositoryImpl(store, contactsServer) { networkManager.isNetworkReachable.value }
        /**
         * The customer-contact and organization repositories get the accounts flow itself, not its
         * current value. They also get the same reachability lambda as personal contacts.
         */
        val customerContactRepository = com.ninefolders.hd3.data.repository.CustomerContactRepositoryImpl(store.accounts, contactsServer) { networkManager.isNetworkReachable.value }
        val organizationRepository = com.ninefolders.hd3.data.repository.OrganizationRepositoryImpl(store.accounts, contactsServer) { networkManager.isNetworkReachable.value }
        /**
         * Calendar data keeps its own calendar.json beside the shared local store.
         */
        val calendarRepository = CalendarRepositoryImpl(store, server.calendars, JsonFile(File(dataDir, "calendar.json")), appStateManager)
        val appChangeNotifier = AppChangeNotifier()
        val mailActions = MailActions(store, server, appChangeNotifier)
        /**
         * This one object later serves as the folder, message, conversation and category
         * repository.
         */
        val mailRepository = MailRepositoryImpl(store, mailActions)
        val workspaceRepository = WorkspaceRepositoryImpl(store, server)
        val fileManager = FileManager(dataDir)
        val crashReportManager = CrashReportManager(dataDir)
        val context = AppContext(dataDir)
        val aiIntelligenceController = AiIntelligenceController(mailRepository, AiTextService(), JsonFile(File(dataDir, "signatures.json")))
        val officeVaultManager = com.ninefolders.hd3.domain.manager.OfficeVaultManager(mailRepository, preferenceRepository, so.rework.stub.ai.AiAnswerService())
    }

    /**
     * Volatile, so a thread that reads graph outside the lock sees either null or a fully built
     * Graph.
     */
    @Volatile
    private var graph: Graph? = null

    /**
     * Double-checked: the fast path takes no lock, and the second check inside the lock stops two
     * racing first callers from each building a Graph.
     */
    private fun graph(): Graph = graph ?: synchronized(this) {
        graph ?: Graph(defaultDataDir(), System.getProperty("rendavan.server.dir")?.let(::File)).also { graph = it }
    }

    /** (Re)builds everything over [dataDir] and the account server data in [serverDir]. */
    @Synchronized
    fun open(dataDir: File, serverDir: File?) {
        // The old sync manager is closed before the swap. Objects that callers already took from
        // the old Graph keep pointing at it.
        graph?.syncManager?.close()
        // Holds the same monitor as graph(), so a lazy first build cannot overwrite this new
        // Graph.
        graph = Graph(dataDir, serverDir)
    }

    private fun defaultDataDir(): File {
        // The system property is used as the folder itself, while the fallbacks get a rendavan
        // subfolder. For example, with XDG_DATA_HOME unset and user.home /home/u, the result is
        // /home/u/.local/share/rendavan.
        System.getProperty("rendavan.data.dir")?.let { return File(it) }
        val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
        return File(xdg ?: File(System.getProperty("user.home"), ".local/share").path, "rendavan")
    }

    /**
     * Each getter goes through graph(), so the first one used builds everything, and after open
     * each getter returns the new Graph's object.
     */
    val dataDir: File get() = graph().dataDir
    val accountServer: AccountServer get() = graph().server
    val windowStateRepository: WindowStateRepository get() = graph().windowStateRepository
    val preferenceRepository: PreferenceRepository get() = graph().preferenceRepository
    val appStateManager: AppStateManager get() = graph().appStateManager
    val errorsManager: ErrorsManager get() = graph().errorsManager
    val networkManager: NetworkManager get() = graph().networkManager
    val chatAppManager: ChatAppManager get() = graph().chatAppManager
    val shellManager: com.ninefolders.hd3.domain.manager.ShellManager get() = graph().shellManager
    val chatRepository: com.ninefolders.hd3.domain.repository.ChatRepository get() = graph().chatRepository
    /**
     * The same chat repository instance, offered under its narrower member-lookup interface.
     */
    val chatMemberRepository: com.ninefolders.hd3.domain.repository.ChatMemberRepository get() = graph().chatRepository
    val accountRepository: AccountRepository get() = graph().accountRepository
    val syncManager: SyncManager get() = graph().syncManager
    val contactRepository: com.ninefolders.hd3.domain.repository.ContactRepository get() = graph().contactRepository
    val customerContactRepository: com.ninefolders.hd3.domain.repository.CustomerContactRepository get() = graph().customerContactRepository
    val organizationRepository: com.ninefolders.hd3.domain.repository.OrganizationRepository get() = graph().organizationRepository
    val calendarRepository: CalendarRepository get() = graph().calendarRepository
    val appChangeNotifier: AppChangeNotifier get() = graph().appChangeNotifier
    val mailActions: MailActions get() = graph().mailActions
    /**
     * These four getters return one MailRepositoryImpl, viewed through each of its interfaces.
     */
    val folderRepository: FolderRepository get() = graph().mailRepository
    val messageRepository: MessageRepository get() = graph().mailRepository
    val conversationRepository: ConversationRepository get() = graph().mailRepository
    val categoryRepository: CategoryRepository get() = graph().mailRepository
    val workspaceRepository: WorkspaceRepository get() = graph().workspaceRepository
    val fileManager: FileManager get() = graph().fileManager
    val crashReportManager: CrashReportManager get() = graph().crashReportManager
    val context: AppContext get() = graph().context
    val aiIntelligenceController: AiIntelligenceController get() = graph().aiIntelligenceController
    val officeVaultManager: com.ninefolders.hd3.domain.manager.OfficeVaultManager get() = graph().officeVaultManager

    /** The customer contacts, as the mail detail looks up a sender's name in them. */
    fun createCustomerContactManagerBridge(): com.ninefolders.hd3.domain.repository.CustomerContactRepository = customerContactRepository

    /** At program start: listen to the OS's application events and sync every account. */
    fun start() {
        // Touching appStateManager here builds the graph on first use, before listening and
        // syncing begin.
        appStateManager.listenToSystemEvents()
        syncManager.requestSyncAll()
    }

    /** After the system wakes: sync every account again. */
    fun wakeUp() {
        // Repeats start's sync request but does not register the system event listeners again.
        syncManager.requestSyncAll()
    }
}
