/*
 * Holds the state of the chat pane and turns user actions into repository calls. The account is
 * the first entry of the account list. Rooms, the selected room, its messages, the search-filtered
 * list and the open thread are StateFlows chained from that account and from two private ids,
 * selectedRoomId and threadId, all started eagerly in the component's scope. Reply, edit, download
 * and detail state are plain MutableStateFlows that the action methods set. Repository work runs
 * through launchCatching, which logs any failure and puts its message into error. The init block
 * syncs each account that appears and keeps the open room's read and sent marks in step with its
 * messages.
 */
package so.rework.app.ui.screens.chat

import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.virtual.Account
import so.rework.app.ui.screens.base.AppPaneComponent
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.chat.ChatAppManager
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReply
import com.ninefolders.hd3.domain.model.virtual.ChatMessageItem
import com.ninefolders.hd3.domain.repository.AccountRepository
import com.ninefolders.hd3.domain.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.screens.chat.detail.ChatDetailUiState
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatFileAction
import so.rework.app.ui.screens.chat.detail.message.actionBar.ChatMessageAction
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

/**
 * The chat pane: the rooms of the account, the open room's messages (and the open thread's), the
 * reply, edit and search state of the input, and what the message actions do.
 */
interface ChatPaneComponent : AppPaneComponent {
    val searchState: StateFlow<SearchState?>
    /**
     * This is the account the pane works on; it is null while there is none.
     */
    val account: StateFlow<AccountEntity?>
    /**
     * These are the rooms of that account.
     */
    val rooms: StateFlow<List<ChatRoomEntity>>
    /**
     * This is the room whose messages are shown; it is null until one is selected.
     */
    val selectedRoom: StateFlow<ChatRoomEntity?>

    /** The open room's messages outside threads, oldest first; while searching only those holding the words. */
    val messages: StateFlow<List<ChatMessageItem>>

    /** The message whose thread is open, and the thread's messages. */
    val thread: StateFlow<ChatMessageItem?>
    val threadMessages: StateFlow<List<ChatMessageItem>>

    /**
     * This is the message the next send replies to; Reply and Edit each clear the other.
     */
    val replyTo: StateFlow<ChatReply?>
    /**
     * This is the message whose text the next send replaces.
     */
    val editing: StateFlow<ChatMessageItem?>
    /**
     * These are the ids of files being read to save or open. An id stays in the list from the
     * start of its read until the write ends, whether it succeeds or not.
     */
    val downloadingFiles: StateFlow<List<Long>>
    /**
     * These are the read and sent marks of the open room; a new object replaces them at each room
     * switch.
     */
    val detailUiState: StateFlow<ChatDetailUiState?>

    /** The last failure, as a line for the user. */
    val error: StateFlow<String?>

    fun selectRoom(room: ChatRoomEntity)
    fun onSearchQueryChange(query: String)

    /** Sends [html] (or saves it as the edited message's text) in the open thread or room. */
    fun sendMessage(html: String, mentions: List<String>, files: List<File>, inThread: Boolean)
    fun onMessageAction(message: ChatMessageItem, action: ChatMessageAction)
    fun onReactionClick(message: ChatMessageItem, input: ChatReactionInput)
    fun onFileAction(action: ChatFileAction)
    /**
     * Passing null closes the thread.
     */
    fun openThread(message: ChatMessageItem?)
    fun cancelReplyOrEdit()
    fun sendDirectMessage(member: ChatMemberEntity)
    fun sendMail(member: ChatMemberEntity)
    fun showContact(member: ChatMemberEntity)
    fun refresh()
}

/**
 * Shows the first account's chat (synced when the pane opens). [onSendMail] and [onShowContact]
 * get the address of a member whose card asked to write a mail or show the contact; the shell
 * passes them in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DefaultChatPaneComponent(
    componentContext: ComponentContext,
    private val accountRepository: AccountRepository = ServiceLocator.accountRepository,
    private val chatRepository: ChatRepository = ServiceLocator.chatRepository,
    private val chatAppManager: ChatAppManager = ServiceLocator.chatAppManager,
    private val downloadDir: File = File(System.getProperty("user.home"), "Downloads"),
    private val onSendMail: (String) -> Unit = {},
    private val onShowContact: (String) -> Unit = {},
) : ChatPaneComponent, ComponentContext by componentContext {
    // The scope comes from the component's Essenty lifecycle. Main.immediate runs flow updates and
    // launches on the UI thread, with no extra dispatch when the caller is already on it.
    private val scope = coroutineScope(Dispatchers.Main.immediate)
    // This is the same first account as account, mapped to the UI model the AppPaneComponent
    // contract expects.
    override val currentAccount: StateFlow<Account?> = accountRepository.accounts
        .map { it.firstOrNull()?.toUiMapper() }.stateIn(scope, SharingStarted.Eagerly, null)

    // The search state starts as a ChatSearchState with default arguments, not null.
    private val _searchState = MutableStateFlow<SearchState?>(SearchState.ChatSearchState())
    override val searchState: StateFlow<SearchState?> = _searchState.asStateFlow()

    // The flow is seeded with the repository's current first account, so account.value is correct
    // before the map emits. Eagerly keeps it collected even when no view is watching.
    override val account: StateFlow<AccountEntity?> = accountRepository.accounts.map { it.firstOrNull() }
        .stateIn(scope, SharingStarted.Eagerly, accountRepository.accounts.value.firstOrNull())

    // flatMapLatest drops the previous account's room flow when the account changes; with no
    // account, the list is empty.
    override val rooms: StateFlow<List<ChatRoomEntity>> = account.flatMapLatest { a -> a?.let { chatRepository.rooms(it.id) } ?: flowOf(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val selectedRoomId = MutableStateFlow<Long?>(null)
    // The id is looked up in the latest room list, so the selected room carries fresh data, and it
    // becomes null if the room leaves the list.
    override val selectedRoom: StateFlow<ChatRoomEntity?> = combine(rooms, selectedRoomId) { list, id -> list.firstOrNull { it.id == id } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    // These are all messages of the selected room, thread replies included. The message list, the
    // thread and the thread replies are all derived from this one flow.
    private val roomMessages = selectedRoomId.flatMapLatest { id -> id?.let { chatRepository.messages(it) } ?: flowOf(emptyList()) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val messages: StateFlow<List<ChatMessageItem>> = combine(roomMessages, _searchState) { list, search ->
        val query = (search as? SearchState.ChatSearchState)?.query?.trim().orEmpty()
        // Replies, meaning messages with a parentId, are dropped. Matching ignores case on the
        // plain text, so the query "lunch" keeps a message reading "Lunch at 12".
        list.filter { it.parentId == null }.filter {
            query.isEmpty() || ChatTextFormatter.toPlainText(it.content).contains(query, ignoreCase = true)
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val threadId = MutableStateFlow<String?>(null)
    // The thread parent is looked up among the room's messages, so thread becomes null if that
    // message is not there.
    override val thread: StateFlow<ChatMessageItem?> = combine(roomMessages, threadId) { list, id -> list.firstOrNull { it.messageId == id } }
        .stateIn(scope, SharingStarted.Eagerly, null)
    // These are the replies whose parentId equals the open thread's id, in the order roomMessages
    // gives them. No open thread means no replies.
    override val threadMessages: StateFlow<List<ChatMessageItem>> = combine(roomMessages, threadId) { list, id ->
        if (id == null) emptyList() else list.filter { it.parentId == id }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _replyTo = MutableStateFlow<ChatReply?>(null)
    override val replyTo: StateFlow<ChatReply?> = _replyTo.asStateFlow()
    private val _editing = MutableStateFlow<ChatMessageItem?>(null)
    override val editing: StateFlow<ChatMessageItem?> = _editing.asStateFlow()
    private val _downloadingFiles = MutableStateFlow<List<Long>>(emptyList())
    override val downloadingFiles: StateFlow<List<Long>> = _downloadingFiles.asStateFlow()
    private val _detailUiState = MutableStateFlow<ChatDetailUiState?>(null)
    override val detailUiState: StateFlow<ChatDetailUiState?> = _detailUiState.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    override val error: StateFlow<String?> = _error.asStateFlow()

    init {
        // Every account value, null included, goes to chatAppManager; a non-null account also
        // starts a sync.
        account.onEach { a ->
            chatAppManager.setCurrentAccount(a)
            if (a != null) launchCatching { chatRepository.sync(a.id) }
        }.launchIn(scope)
        // The open room's marks follow its messages: the last one the reader sent, the last one
        // every member has read, and whether one came in that the reader has not seen.
        combine(roomMessages, selectedRoom) { list, room -> list to room }.onEach { (list, room) ->
            val ui = _detailUiState.value ?: return@onEach
            // Messages count as the reader's own when the sender equals the account address,
            // ignoring case.
            val me = account.value?.emailAddress.orEmpty()
            // Only messages with a positive serverId count toward the last sent mark. With no
            // match, the mark becomes empty.
            ui.lastSentMessageId = list.lastOrNull { it.sender.equals(me, true) && it.serverId > 0 }?.messageId.orEmpty()
            ui.lastReadAllMessageId = room?.let { r ->
                val readByAll = r.chatMembersLastReadMessageIds.minOfOrNull { it.serverId } ?: Long.MAX_VALUE
                list.lastOrNull { it.serverId in 1..readByAll }?.messageId
            }.orEmpty()
            // Unread messages count as seen only while the app is not in the background.
            // hasNewMessage tells the message list to scroll down, and the room is marked read.
            if (room != null && room.unreadCount > 0 && chatAppManager.isAppInBackground.value.not()) {
                ui.hasNewMessage = true
                launchCatching { chatRepository.markRead(room.id) }
            }
        }.launchIn(scope)
    }

    // Runs block in the component's scope. Any Exception is logged, and its message (or toString
    // when the message is null) becomes error, so callers of the action methods never see it
    // thrown.
    private fun launchCatching(block: suspend () -> Unit) = scope.launch {
        try {
            block()
        } catch (e: Exception) {
            LogTimber.w("Chat: %s", e.message)
            _error.value = e.message ?: e.toString()
        }
    }

    override fun selectRoom(room: ChatRoomEntity) {
        // Picking the room that is already open does nothing, so its marks, open thread and draft
        // reply or edit are kept.
        if (selectedRoomId.value == room.id) return
        // A fresh detail state is made for the new room, and a lastReadMessageId of 0 or less is
        // passed as null. It is set before the id, so when the id change brings in the room's
        // messages, init writes its marks into the new room's state.
        _detailUiState.value = ChatDetailUiState(room.lastReadMessageId.takeIf { it > 0 }?.toString())
        selectedRoomId.value = room.id
        // A thread of the previous room is closed, along with any reply or edit that was started
        // there.
        threadId.value = null
        cancelReplyOrEdit()
        launchCatching { chatRepository.markRead(room.id) }
    }

    override fun onSearchQueryChange(query: String) {
        // A blank query turns the search off, which sends the view back to the message list; the
        // query text is stored either way.
        _searchState.value = SearchState.ChatSearchState(query, activate = query.isNotBlank())
    }

    override fun sendMessage(html: String, mentions: List<String>, files: List<File>, inThread: Boolean) {
        // With no room open nothing is sent, and the draft reply or edit stays.
        val roomId = selectedRoomId.value ?: return
        val editing = _editing.value
        val reply = _replyTo.value
        // The reply and edit are read before they are cleared, so the launched call still has them
        // while the input resets at once.
        cancelReplyOrEdit()
        // The last failure is cleared before the new attempt, so a shown error disappears on the
        // next send.
        _error.value = null
        launchCatching {
            // An edit replaces the edited message's text; files and the thread choice are not used
            // on this path.
            if (editing != null) {
                chatRepository.edit(editing, html, mentions)
            } else {
                // When inThread is false, the message goes to the room even while a thread is
                // open. When it is true, the message goes under threadId.
                chatRepository.send(roomId, html, mentions, reply, if (inThread) threadId.value else null, files)
            }
        }
    }

    override fun onMessageAction(message: ChatMessageItem, action: ChatMessageAction) {
        when (action) {
            ChatMessageAction.Comments -> openThread(message)
            // Reply and Edit exclude each other: choosing one clears the other.
            ChatMessageAction.Reply -> {
                _editing.value = null
                val name = emailName(message.senderMember?.name, message.sender)
                _replyTo.value = ChatReply(message.messageId, message.sender, name, message.content)
            }
            ChatMessageAction.CopyMessage -> copyText(ChatTextFormatter.toPlainText(message.content))
            ChatMessageAction.Edit -> {
                _replyTo.value = null
                _editing.value = message
            }
            ChatMessageAction.Delete -> launchCatching { chatRepository.delete(message) }
            ChatMessageAction.Resend -> launchCatching { chatRepository.resend(message) }
            // Reaction and Seen by open their popups in the message view; the others are not offered.
            else -> Unit
        }
    }

    // Clipboard failures are written to error directly, because this path runs outside
    // launchCatching.
    private fun copyText(text: String) {
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (e: Exception) {
            _error.value = e.message ?: e.toString()
        }
    }

    override fun onReactionClick(message: ChatMessageItem, input: ChatReactionInput) {
        launchCatching { chatRepository.react(message, input) }
    }

    override fun onFileAction(action: ChatFileAction) {
        val file = action.file
        // The id is added before the read and removed in finally, so the file shows as downloading
        // exactly while the read and write run, even if they fail.
        _downloadingFiles.update { it + file.id }
        launchCatching {
            try {
                val bytes = chatRepository.readFile(file)
                // Save writes into downloadDir, creating it if needed and overwriting any file of
                // the same name. Open writes a new temporary file whose name ends in "-" plus the
                // file's name.
                val target = when (action) {
                    is ChatFileAction.Save -> File(downloadDir.apply { mkdirs() }, file.name)
                    is ChatFileAction.Open -> File.createTempFile("chat", "-" + file.name)
                }
                // The file write runs on the IO dispatcher, so the Main scope is not blocked by
                // disk work.
                withContext(Dispatchers.IO) { target.writeBytes(bytes) }
                // Where the desktop cannot open files, Open still writes the temporary file and
                // stops there.
                if (action is ChatFileAction.Open && Desktop.isDesktopSupported()) {
                    withContext(Dispatchers.IO) { Desktop.getDesktop().open(target) }
                }
            } finally {
                _downloadingFiles.update { it - file.id }
            }
        }
    }

    override fun openThread(message: ChatMessageItem?) {
        // Setting null makes thread null and threadMessages empty.
        threadId.value = message?.messageId
    }

    override fun cancelReplyOrEdit() {
        _replyTo.value = null
        _editing.value = null
    }

    // Without an account nothing happens; otherwise the repository returns the direct room, and it
    // is then selected as if the user had clicked it.
    override fun sendDirectMessage(member: ChatMemberEntity) {
        val a = account.value ?: return
        launchCatching {
            val room = chatRepository.directRoom(a.id, member)
            selectRoom(room)
        }
    }

    // Only the member's email address is passed on, through the onSendMail callback.
    override fun sendMail(member: ChatMemberEntity) = onSendMail(member.email)

    override fun showContact(member: ChatMemberEntity) = onShowContact(member.email)

    // refresh runs the same sync that init starts when an account appears; without an account
    // nothing happens.
    override fun refresh() {
        val a = account.value ?: return
        launchCatching { chatRepository.sync(a.id) }
    }
}
