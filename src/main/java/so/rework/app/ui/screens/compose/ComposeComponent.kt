/*
 * Holds the state of a message being written and turns it into MIME bytes to send. Construction
 * seeds recipients, subject, body and attachments from the window argument. It then loads the
 * account and, for a non-negative message id, the original message, which fills in a draft being
 * edited, a reply or a forward. The view reads the state flows and writes back through the
 * setters. send() builds the MIME on the IO dispatcher and hands it to the mail actions, or stores
 * it marked failed in the outbox or drafts folder when the server refuses it. isClosed turning
 * true tells the window to go away.
 */
package so.rework.app.ui.screens.compose

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.data.mime.MimeCodec
import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.mapper.toUiMapper
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Folder
import com.ninefolders.hd3.domain.model.virtual.Person
import com.ninefolders.hd3.domain.platform.cypher.file.EMLIFile
import jakarta.activation.DataHandler
import jakarta.activation.FileDataSource
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import so.rework.app.data.ServiceLocator
import so.rework.app.extension.forwardSubject
import so.rework.app.ui.components.chiptextfield.core.OxChip
import so.rework.app.ui.components.chiptextfield.core.OxChipTextFieldState
import so.rework.app.ui.windows.ComposeWindowArg
import java.text.DateFormat
import java.util.Date
import java.util.Properties

/** A message being written in the compose window. */
interface ComposeComponent {
    /**
     * Null until init loads it, and it stays null when the account id matches no account; the view
     * then keeps Send disabled.
     */
    val account: StateFlow<Account?>
    /** Recipients, one chip per address (the chip's email). */
    val to: OxChipTextFieldState
    val cc: OxChipTextFieldState
    val subject: StateFlow<String>
    val body: StateFlow<String>
    /**
     * Each file is attached to the outgoing message as an embedded message (message/rfc822).
     */
    val attachments: StateFlow<List<EMLIFile>>
    /**
     * True while a send coroutine runs; send() returns early while it is set.
     */
    val sending: StateFlow<Boolean>
    /** Why the last send failed, or null. */
    val error: StateFlow<String?>
    /** True once the message is sent (or put in the outbox): the window closes. */
    val isClosed: StateFlow<Boolean>

    /** The chip for a typed address ("Name <address>" or a bare address), or null when it is not one. */
    fun toChip(text: String): OxChip?
    fun setSubject(text: String)
    fun setBody(text: String)
    fun removeAttachment(file: EMLIFile)
    fun send()
    fun close()
}

/**
 * Each piece of state is a private MutableStateFlow exposed read-only. The coroutine scope is
 * bound to the component's lifecycle, so a send still running when the component is destroyed is
 * cancelled.
 */
class DefaultComposeComponent(
    componentContext: ComponentContext,
    private val arg: ComposeWindowArg,
) : ComposeComponent, ComponentContext by componentContext {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope. Main.immediate runs the start
     * of a launched block at once when the caller is already on the main thread.
     */
    private val scope = coroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val _account = MutableStateFlow<Account?>(null)
    override val account: StateFlow<Account?> = _account.asStateFlow()
    /**
     * These starting chips come from the argument; a reply adds its computed recipients only when
     * the argument list is empty.
     */
    override val to = OxChipTextFieldState(arg.to.map(::chip))
    override val cc = OxChipTextFieldState(arg.cc.map(::chip))
    /**
     * An AI reply's subject takes the place of the argument's subject; when the result is empty,
     * start() later fills in a reply or forward subject.
     */
    private val _subject = MutableStateFlow(arg.aiReply?.subject ?: arg.subject)
    override val subject: StateFlow<String> = _subject.asStateFlow()
    /**
     * The body starts empty unless an AI reply supplies one; start() appends any quote or forward
     * header after it.
     */
    private val _body = MutableStateFlow(arg.aiReply?.body.orEmpty())
    override val body: StateFlow<String> = _body.asStateFlow()
    private val _attachments = MutableStateFlow(arg.attachments)
    override val attachments: StateFlow<List<EMLIFile>> = _attachments.asStateFlow()
    private val _sending = MutableStateFlow(false)
    override val sending: StateFlow<Boolean> = _sending.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    override val error: StateFlow<String?> = _error.asStateFlow()
    private val _isClosed = MutableStateFlow(false)
    override val isClosed: StateFlow<Boolean> = _isClosed.asStateFlow()

    // The message answered or forwarded (or the draft edited).
    private val original: MessageEntity? =
        arg.messageId.takeIf { it >= 0 }?.let { ServiceLocator.messageRepository.getMessage(it) }

    /**
     * The original property is declared above this block, so it is already loaded when init runs.
     * The account is read synchronously on the constructing thread.
     */
    init {
        val account = ServiceLocator.accountRepository.getAccount(arg.accountId)?.toUiMapper()
        _account.value = account
        // Without an account nothing is filled in, not even for a draft edit.
        if (original != null && account != null) start(account, original)
    }

    /**
     * A draft edit adds the draft's recipients to any chips already present and replaces the
     * subject and body. It returns before the reply and forward handling, so a draft never gets a
     * quote.
     */
    private fun start(account: Account, message: MessageEntity) {
        if (arg.isEditDraft) {
            // mapNotNull drops addresses that toChip cannot parse, without any message to the
            // user.
            message.to.mapNotNull(::toChip).forEach(to::addChip)
            message.cc.mapNotNull(::toChip).forEach(cc::addChip)
            _subject.value = message.subject
            _body.value = message.bodyText
            return
        }
        when (arg.composeType) {
            ComposeType.Reply, ComposeType.ReplyAll -> {
                // The destructured to and cc shadow the properties, which is why the lines below
                // write this.to and this.cc.
                val (to, cc) = ReplyOrReplyAllRecipients(account, message).getRecipients(arg.composeType)
                // Null persons (unreadable addresses) are skipped, and caller-given recipients are
                // never mixed with computed ones.
                if (arg.to.isEmpty()) to.filterNotNull().forEach { this.to.addChip(chip(it)) }
                if (arg.cc.isEmpty()) cc.filterNotNull().forEach { this.cc.addChip(chip(it)) }
                // Example: "Hello" becomes "Re: Hello", while "RE: Hello" is kept as it is; a
                // subject supplied by the argument or the AI reply wins.
                if (_subject.value.isEmpty()) _subject.value = replySubject(message.subject)
                // Appended even to an empty body, so a fresh reply starts with two blank lines and
                // then the quote.
                _body.value += "\n\n" + quote(message)
            }
            ComposeType.Forward -> {
                if (_subject.value.isEmpty()) _subject.value = forwardSubject(message.subject)
                // Only the header and the text are added; the original's attachments are not added
                // here.
                _body.value += "\n\n" + forwardHeader(message)
            }
            ComposeType.New -> Unit
        }
    }

    override fun toChip(text: String): OxChip? = runCatching {
        InternetAddress(text.trim(), true).let { chip(Person(it.personal, it.address)) }
    }.getOrNull()
    override fun setSubject(text: String) { _subject.value = text }
    override fun setBody(text: String) { _body.value = text }
    /**
     * List minus removes only the first element equal to file.
     */
    override fun removeAttachment(file: EMLIFile) { _attachments.value -= file }
    /**
     * Only sets the flag; the window reacts to isClosed.
     */
    override fun close() { _isClosed.value = true }

    /**
     * Hands the message to the account server; it lands in Sent. A message the server refuses is
     * kept in the outbox (marked failed) to be sent again, and the window closes either way. An
     * address that cannot be read keeps the window open with the error.
     */
    override fun send() {
        // Without a loaded account the call does nothing and shows no error.
        val account = _account.value ?: return
        // With Main.immediate and a caller on the main thread, the launched block sets sending
        // before launch returns. A second click is then stopped here.
        if (_sending.value) return
        scope.launch {
            _sending.value = true
            _error.value = null
            try {
                // Built on the IO dispatcher because attachments are read from files. A "No
                // recipient" error thrown here skips the outbox fallback and reaches the outer
                // catch.
                val mime = withContext(Dispatchers.IO) { buildMime(account) }
                val actions = ServiceLocator.mailActions
                try {
                    // Only a MessagingException from send triggers the fallback; any other
                    // exception leaves the window open and shows its message.
                    actions.send(account.id, mime)
                } catch (e: MessagingException) {
                    LogTimber.w("Send refused: %s", e.message)
                    // Outbox first, then Drafts; with neither folder, the refusal is rethrown and
                    // shown as the error.
                    val outbox = actions.folderOfType(account.id, Folder.TYPE_OUTBOX)
                        ?: actions.folderOfType(account.id, Folder.TYPE_DRAFTS)
                        ?: throw e
                    // The same MIME bytes are appended and that copy is flagged as failed, so the
                    // window can close.
                    actions.markSendFailed(actions.append(outbox, mime), true)
                }
                // Reached after a successful send or after the fallback stored the message.
                _isClosed.value = true
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                // Runs on success, failure and cancellation alike, so the Send button is enabled
                // again.
                _sending.value = false
            }
        }
    }

    private fun buildMime(account: Account): ByteArray {
        val to = to.chips.map { InternetAddress(it.email, it.text.takeIf { t -> t != it.email }, "UTF-8") }.toTypedArray()
        val cc = cc.chips.map { InternetAddress(it.email, it.text.takeIf { t -> t != it.email }, "UTF-8") }.toTypedArray()
        // Having only Cc recipients is allowed; having none at all throws before any message is
        // built.
        if (to.isEmpty() && cc.isEmpty()) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "No recipient")
        // The session, built from empty properties, only backs the message object here; sending
        // goes through the mail actions.
        val m = MimeMessage(Session.getInstance(Properties()))
        // A blank display name becomes null, so From is the bare address.
        m.setFrom(InternetAddress(account.emailAddress, account.displayName.ifBlank { null }, "UTF-8"))
        m.setRecipients(Message.RecipientType.TO, to)
        m.setRecipients(Message.RecipientType.CC, cc)
        m.setSubject(_subject.value, "UTF-8")
        m.sentDate = Date()
        val original = original
        // Threading headers are set for replies and forwards only, not for new messages or draft
        // edits. References gets just the original's id, not the earlier chain.
        if (original?.messageId != null && !arg.isEditDraft && arg.composeType != ComposeType.New) {
            m.setHeader("In-Reply-To", original.messageId)
            m.setHeader("References", original.messageId)
        }
        val files = _attachments.value
        // Without attachments the message is a single text part; with them, the text is the first
        // part of a multipart.
        if (files.isEmpty()) {
            m.setText(_body.value, "UTF-8")
        } else {
            val multipart = MimeMultipart()
            multipart.addBodyPart(MimeBodyPart().apply { setText(_body.value, "UTF-8") })
            files.forEach { eml ->
                multipart.addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(FileDataSource(eml.file))
                    // Set after the data handler, so the part is typed as an embedded message
                    // whatever the file is.
                    setHeader("Content-Type", "message/rfc822")
                    // Example: rawName "Invoice" gives "Invoice.eml", and a null rawName gives
                    // "message.eml".
                    fileName = "${eml.rawName ?: "message"}.eml"
                    disposition = MimeBodyPart.ATTACHMENT
                })
            }
            m.setContent(multipart)
        }
        return MimeCodec.toBytes(m)
    }

    /**
     * The chip shows the person's display name and keeps the email address as its second value.
     */
    private fun chip(person: Person) = OxChip(person.displayName, person.emailAddress)

    private fun replySubject(subject: String): String =
        if (subject.startsWith("Re:", ignoreCase = true)) subject else "Re: $subject"

    /**
     * The timestamp is read as epoch milliseconds and formatted in the default locale: medium
     * date, short time.
     */
    private fun sentLine(message: MessageEntity): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(message.timestamp))

    /**
     * Example: body "hi\nthere" from Ann becomes "On <date>, Ann wrote:\n> hi\n> there"; an empty
     * line becomes "> ".
     */
    private fun quote(message: MessageEntity): String {
        val sender = Person(message.fromName, message.fromAddress.orEmpty()).displayName
        return "On ${sentLine(message)}, $sender wrote:\n" + message.bodyText.lines().joinToString("\n") { "> $it" }
    }

    /**
     * The To and Cc lines appear only when the original had such recipients, and the raw address
     * strings are joined with commas.
     */
    private fun forwardHeader(message: MessageEntity): String = buildString {
        appendLine("---------- Forwarded message ----------")
        appendLine("From: ${Person(message.fromName, message.fromAddress.orEmpty()).displayName}")
        appendLine("Date: ${sentLine(message)}")
        appendLine("Subject: ${message.subject}")
        if (message.to.isNotEmpty()) appendLine("To: ${message.to.joinToString(", ")}")
        if (message.cc.isNotEmpty()) appendLine("Cc: ${message.cc.joinToString(", ")}")
        appendLine()
        append(message.bodyText)
    }
}
