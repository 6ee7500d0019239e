/*
 * Converts between raw MIME bytes and the fields the store keeps. parse walks the part tree once,
 * collecting plain and HTML bodies and attachment metadata, and derives a 64-bit thread key from
 * the reply headers. build and toBytes go the other way, and isMessage is the check import runs
 * first. Every call shares one Session built from empty properties.
 */
package com.ninefolders.hd3.data.mime

import com.ninefolders.hd3.domain.entity.AttachmentEntity
import com.ninefolders.hd3.utils.IdUtils
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties

/** Reads and writes RFC 822 messages (.eml) with Jakarta Mail. */
object MimeCodec {
    private val session: Session = Session.getInstance(Properties())

    /** What the store keeps of a parsed message. */
    data class Parsed(
        val messageId: String?,
        val threadKey: Long,
        val subject: String,
        val fromAddress: String?,
        val fromName: String?,
        val to: List<String>,
        val cc: List<String>,
        val timestamp: Long,
        val bodyText: String,
        val bodyHtml: String?,
        val attachments: List<AttachmentEntity>,
    ) {
        // Collapses whitespace runs to single spaces and keeps at most 200 characters: "a\n\n  b"
        // becomes "a b".
        val snippet: String get() = bodyText.replace(Regex("\\s+"), " ").trim().take(200)
    }

    fun parse(mime: ByteArray): Parsed {
        val m = MimeMessage(session, ByteArrayInputStream(mime))
        val from = m.from?.firstOrNull() as? InternetAddress
        val texts = mutableListOf<String>()
        val htmls = mutableListOf<String>()
        val attachments = mutableListOf<AttachmentEntity>()
        walk(m, texts, htmls, attachments)
        val html = htmls.firstOrNull()
        // The first text/plain part wins. With none, the first HTML part is stripped to text; with
        // neither, the body is empty.
        val text = texts.firstOrNull() ?: html?.let(::htmlToText).orEmpty()
        val messageId = m.messageID
        // A thread is named by its first message: the first References entry, else In-Reply-To,
        // else the message's own id (or, with none, its subject).
        val root = m.getHeader("References", " ")?.trim()?.split(Regex("\\s+"))?.firstOrNull()
            ?: m.getHeader("In-Reply-To", null)?.trim()
            ?: messageId ?: baseSubject(m.subject.orEmpty())
        // The timestamp is the sent date, else the received date, else 0.
        return Parsed(
            messageId = messageId,
            threadKey = IdUtils.hashString64Bit(root),
            subject = m.subject.orEmpty(),
            fromAddress = from?.address,
            fromName = from?.personal,
            to = addresses(m, Message.RecipientType.TO),
            cc = addresses(m, Message.RecipientType.CC),
            timestamp = (m.sentDate ?: m.receivedDate)?.time ?: 0L,
            bodyText = text.trimEnd(),
            bodyHtml = html,
            attachments = attachments,
        )
    }

    private fun addresses(m: MimeMessage, type: Message.RecipientType): List<String> =
        m.getRecipients(type)?.map { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }.orEmpty()

    private fun walk(part: Part, texts: MutableList<String>, htmls: MutableList<String>, attachments: MutableList<AttachmentEntity>) {
        val content = part.content
        when {
            // Multiparts are walked depth-first in part order, so "first text" means the first one
            // met in that order.
            content is Multipart -> for (i in 0 until content.count) walk(content.getBodyPart(i), texts, htmls, attachments)
            // Checked before the MIME type, so a text part that has a file name counts as an
            // attachment, not a body. The size is clamped at 0 because getSize returns -1 when it
            // is unknown.
            Part.ATTACHMENT.equals(part.disposition, true) || part.fileName != null ->
                attachments += AttachmentEntity(part.fileName ?: "attachment", part.contentType.substringBefore(';'), part.size.toLong().coerceAtLeast(0))
            part.isMimeType("text/plain") -> texts += content.toString()
            part.isMimeType("text/html") -> htmls += content.toString()
        }
    }

    /**
     * Strips any run of leading Re:/Fw:/Fwd: prefixes, so "Re: Fwd: re: Plan" becomes "Plan". A
     * reply with no reply headers then shares the original's thread key.
     */
    private fun baseSubject(subject: String) = subject.replace(Regex("^((re|fw|fwd)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "").trim()

    /**
     * Order matters. Script and style blocks go first with their contents, break and block-end
     * tags become newlines, then the remaining tags are dropped. &amp; is decoded last, so
     * "&amp;lt;" yields "&lt;" rather than "<".
     */
    fun htmlToText(html: String): String = html
        .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
        .replace(Regex("(?i)<br\\s*/?>|</p>|</div>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    /** Builds a plain-text message. */
    fun build(from: String, to: List<String>, cc: List<String>, subject: String, body: String, date: Long = System.currentTimeMillis()): ByteArray {
        val m = MimeMessage(session)
        m.setFrom(InternetAddress(from))
        // Each entry may hold several comma-separated addresses; InternetAddress.parse throws
        // AddressException on a malformed one.
        to.forEach { m.addRecipients(Message.RecipientType.TO, InternetAddress.parse(it)) }
        cc.forEach { m.addRecipients(Message.RecipientType.CC, InternetAddress.parse(it)) }
        m.setSubject(subject, "UTF-8")
        m.sentDate = java.util.Date(date)
        m.setText(body, "UTF-8")
        return toBytes(m)
    }

    fun toBytes(m: MimeMessage): ByteArray {
        // saveChanges fills in derived headers such as Message-ID and MIME-Version before the
        // bytes are written.
        m.saveChanges()
        return ByteArrayOutputStream().also { m.writeTo(it) }.toByteArray()
    }

    /** Checks that [mime] is a message Jakarta Mail can read (has headers and a body). */
    fun isMessage(mime: ByteArray): Boolean = runCatching {
        val m = MimeMessage(session, ByteArrayInputStream(mime))
        // Any parse exception gives false. Otherwise the message needs at least one header and a
        // From or Subject.
        m.allHeaders.hasMoreElements() && (m.from != null || m.subject != null)
    }.getOrDefault(false)
}
