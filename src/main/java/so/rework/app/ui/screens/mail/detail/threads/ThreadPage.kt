/*
 * Builds the program's HTML page for a conversation's messages as one string, and reads attachment
 * bytes back out of the stored MIME. ThreadPage writes each message as a section whose links call
 * methods on the page's "app" host object, passing the message id and, for attachments, the index.
 * MessageAttachments later resolves that same index against the parts it collects from the raw
 * message. Text from messages and labels goes through escape before it enters the markup. Bodies
 * come from the stored HTML with some elements and handlers removed, or from the plain text split
 * into paragraphs.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.domain.entity.MessageEntity
import com.ninefolders.hd3.domain.model.DateFormatOption
import com.ninefolders.hd3.domain.model.TimeFormatOption
import com.rework.foundation.model.ai.AiExtraction
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import so.rework.app.ui.model.WebContextParam
import so.rework.app.ui.screens.calendar.meetingResponse.MeetingRequest
import so.rework.app.ui.screens.calendar.meetingResponse.MeetingResponse
import so.rework.app.ui.model.threads.Thread
import so.rework.app.ui.model.threads.escape

/** The labels the thread page shows, in the user's language. */
internal data class ThreadPageLabels(
    val from: String,
    val to: String,
    val cc: String,
    val attachments: String,
    val details: String,
    val aiExtraction: String,
    val accept: String,
    val tentative: String,
    val decline: String,
    val proposeNewTime: String,
    val saveToCloud: String,
    val newMailToRecipients: String,
)

/**
 * The program's own page of a conversation: each message with its header (sender and recipients
 * open the contact details), date, body, attachments (open on click; their menu saves and copies)
 * (save to cloud storage), the answers to a meeting request, and the links for message details and
 * AI extraction (shown under the message once made, [ThreadPage.html]'s extractions), and a new mail
 * to the message's recipients. The page's script calls back through the host object "app" (see ThreadPageBridge).
 */
internal object ThreadPage {
    /**
     * The name the extraction link passes as the third argument of requestAiExtraction.
     */
    const val EXTRACTION_CALLBACK = "onAiExtraction"

    fun html(
        subject: String,
        messages: List<MessageEntity>,
        labels: ThreadPageLabels,
        dateFormat: DateFormatOption,
        timeFormat: TimeFormatOption,
        useAi: Boolean,
        extractions: Map<Long, AiExtraction> = emptyMap(),
    ): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(subject.escape()).append("</title></head><body>")
        append("<h1>").append(subject.escape()).append("</h1>")
        // One formatter for the whole page: the user's date and time patterns, converted from
        // moment style and joined by a space.
        val format = SimpleDateFormat(javaPattern(dateFormat.momentFormat) + " " + javaPattern(timeFormat.momentFormat))
        messages.forEach { m ->
            append("<section id=\"m").append(m.id).append("\">")
            append("<h3>").append(m.subject.escape()).append("</h3>")
            append("<p>").append(labels.from.escape()).append(": ")
            // A missing sender address becomes an empty one.
            append(person(Thread.Address(m.fromName, m.fromAddress.orEmpty()))).append("</p>")
            if (m.to.isNotEmpty()) append("<p>").append(labels.to.escape()).append(": ").append(m.to.joinToString(", ") { person(Thread.parseAddress(it)) }).append("</p>")
            if (m.cc.isNotEmpty()) append("<p>").append(labels.cc.escape()).append(": ").append(m.cc.joinToString(", ") { person(Thread.parseAddress(it)) }).append("</p>")
            append("<p>").append(format.format(Date(m.timestamp)).escape()).append("</p>")
            append("<div class=\"body\">").append(body(m)).append("</div>")
            if (m.attachments.isNotEmpty()) {
                append("<p>").append(labels.attachments.escape()).append(": ")
                m.attachments.forEachIndexed { i, a ->
                    if (i > 0) append(", ")
                    // The href carries the attachment link form that WebContextParam reads for the
                    // context menu, while a plain click calls openAttachment with the id and
                    // index.
                    append("<a href=\"").append(WebContextParam.attachmentUrl(m.id, i)).append("\" onclick=\"app.openAttachment(").append(m.id)
                        .append(", ").append(i).append(")\">").append(a.fileName.escape()).append("</a>")
                    append(" (<a onclick=\"app.saveToCloud(").append(m.id).append(", ").append(i).append(")\">").append(labels.saveToCloud.escape()).append("</a>)")
                }
                append("</p>")
            }
            // Each message's MIME is parsed here just to decide whether the meeting answers
            // appear.
            if (MeetingRequest.of(m.mime) != null) {
                append("<p>")
                listOf(MeetingResponse.ACCEPTED to labels.accept, MeetingResponse.TENTATIVE to labels.tentative, MeetingResponse.DECLINED to labels.decline).forEach { (response, label) ->
                    append("<a onclick=\"app.respondMeeting(").append(m.id).append(", '").append(response.name).append("')\">").append(label.escape()).append("</a> ")
                }
                append("<a onclick=\"app.proposeNewTime(").append(m.id).append(")\">").append(labels.proposeNewTime.escape()).append("</a></p>")
            }
            append("<p><a onclick=\"app.showMessageDetails(").append(m.id).append(")\">").append(labels.details.escape()).append("</a>")
            if (useAi) {
                // Shown only when useAi is set; the link asks without refresh.
                append(" <a onclick=\"app.requestAiExtraction(").append(m.id).append(", false, '").append(EXTRACTION_CALLBACK).append("')\">")
                    .append(labels.aiExtraction.escape()).append("</a>")
            }
            append(" <a onclick=\"app.newEmailWithRecipients(").append(m.id).append(")\">").append(labels.newMailToRecipients.escape()).append("</a></p>")
            // An extraction already made for the message is drawn under its links.
            extractions[m.id]?.let { append(extraction(it)) }
            append("</section><hr>")
        }
        append("</body></html>")
    }

    /** The tasks (with their due day), events (with their time and place) and information an AI extraction found. */
    private fun extraction(e: AiExtraction): String = "<ul>" + (
        e.tasks.map { listOfNotNull(it.subject, it.dueDate).joinToString(" · ") } +
            e.events.map { listOfNotNull(it.title, it.startDate, it.location).joinToString(" · ") } +
            e.infos.map { "${it.key}: ${it.values.joinToString(", ")}" }
        ).joinToString("") { "<li>${it.escape()}</li>" } + "</ul>"

    private fun person(address: Thread.Address): String {
        // The address is escaped, and single quotes are removed where it goes into the script
        // call. A non-blank name is shown first, followed by the escaped address in angle
        // brackets; otherwise the address is shown alone.
        val email = address.email.escape().orEmpty()
        val name = address.name?.takeIf { it.isNotBlank() }?.escape()
        return "<a onclick=\"app.showContact('${email.replace("'", "")}')\">${name ?: email}</a>" + if (name != null) " &lt;$email&gt;" else ""
    }

    /** The message's HTML body without its scripts, or its text as paragraphs with links and addresses made links. */
    private fun body(m: MessageEntity): String {
        // Only a non-blank HTML body is used. Script, style and head elements and quoted on...
        // attributes are removed, and when a body tag is found only its inside is kept.
        m.bodyHtml?.takeIf { it.isNotBlank() }?.let { html ->
            val cleaned = html.replace(Regex("(?is)<(script|style|head)\\b.*?</\\1\\s*>"), "")
                .replace(Regex("(?i)\\son\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*')"), "")
            return Regex("(?is)<body[^>]*>(.*)</body>").find(cleaned)?.groupValues?.get(1) ?: cleaned
        }
        // Text bodies split at blank lines. Each non-blank paragraph is trimmed, escaped and
        // linked, and its single line breaks become br tags.
        return m.bodyText.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }.joinToString("") { paragraph ->
            "<p>" + linkify(paragraph.trim().escape().orEmpty()).replace("\n", "<br>") + "</p>"
        }
    }

    private fun linkify(text: String): String =
        Regex("https?://[^\\s<>\"]+|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").replace(text) {
            val value = it.value
            if (value.startsWith("http")) "<a href=\"$value\">$value</a>" else "<a href=\"mailto:$value\">$value</a>"
        }

    /** A moment.js date pattern as SimpleDateFormat's. */
    fun javaPattern(moment: String): String = moment.replace("YYYY", "yyyy").replace("DD", "dd").replace("A", "a")
}

/** Reads attachment [index] (in the order the message lists them) of a stored message. */
internal object MessageAttachments {
    /**
     * One session with empty properties, shared by all reads and used only to parse.
     */
    private val session: Session = Session.getInstance(Properties())

    /**
     * Parses the whole message on each call. index counts collected parts depth-first, and an
     * index out of range gives null.
     */
    fun read(message: MessageEntity, index: Int): ByteArray? {
        val parts = mutableListOf<Part>()
        collect(MimeMessage(session, ByteArrayInputStream(message.mime)), parts)
        return parts.getOrNull(index)?.inputStream?.use { it.readBytes() }
    }

    private fun collect(part: Part, out: MutableList<Part>) {
        val content = part.content
        when {
            content is Multipart -> for (i in 0 until content.count) collect(content.getBodyPart(i), out)
            // A part counts when its disposition is attachment (in any case) or when it has a file
            // name, so named inline parts count too; multiparts are only descended into, never
            // counted.
            Part.ATTACHMENT.equals(part.disposition, true) || part.fileName != null -> out += part
        }
    }
}
