/*
 * Reads a meeting invitation from a raw MIME message and builds the raw MIME answer to it. of
 * searches the parts for a text/calendar body, unfolds it, and keeps only a METHOD:REQUEST with
 * its UID, organizer and times. reply writes an iCalendar REPLY or COUNTER around those values,
 * all times in UTC, and wraps it with the user's comment in a message to the organizer.
 */
package so.rework.app.ui.screens.calendar.meetingResponse

import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import java.util.TimeZone

/** The answers to a meeting request, as iCalendar's PARTSTAT names them. */
enum class MeetingResponse { ACCEPTED, TENTATIVE, DECLINED }

/**
 * The meeting a message invites to: the iCalendar (METHOD:REQUEST) part of its MIME. [reply] builds
 * the answer to its organizer: a REPLY, or a COUNTER when new times are proposed.
 */
data class MeetingRequest(val uid: String, val summary: String, val organizer: String, val start: Date, val end: Date) {

    /**
     * With proposed set, the method is COUNTER and DTSTART/DTEND carry the new pair. Without it,
     * REPLY repeats the request's own times.
     */
    fun reply(from: String, fromName: String?, subject: String, response: MeetingResponse, comment: String, proposed: Pair<Date, Date>? = null): ByteArray {
        val utc = SimpleDateFormat(ICAL_UTC).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val (start, end) = proposed ?: (start to end)
        val calendar = listOf(
            "BEGIN:VCALENDAR", "METHOD:" + if (proposed != null) "COUNTER" else "REPLY", "VERSION:2.0", "BEGIN:VEVENT",
            "UID:$uid", "ORGANIZER:mailto:$organizer", "ATTENDEE;PARTSTAT=${response.name}:mailto:$from",
            "SUMMARY:$summary", "DTSTAMP:${utc.format(Date())}", "DTSTART:${utc.format(start)}", "DTEND:${utc.format(end)}",
            "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n")
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress(from, fromName?.ifBlank { null }, "UTF-8"))
        m.setRecipient(Message.RecipientType.TO, InternetAddress(organizer))
        m.setSubject(subject, "UTF-8")
        m.sentDate = Date()
        // The comment comes first and the calendar second, since multipart/alternative orders its
        // parts from least to most preferred.
        m.setContent(MimeMultipart("alternative").apply {
            addBodyPart(MimeBodyPart().apply { setText(comment, "UTF-8") })
            addBodyPart(MimeBodyPart().apply { setContent(calendar, "text/calendar; charset=UTF-8; method=" + if (proposed != null) "COUNTER" else "REPLY") })
        })
        m.saveChanges()
        return ByteArrayOutputStream().also(m::writeTo).toByteArray()
    }

    companion object {
        private const val ICAL_UTC = "yyyyMMdd'T'HHmmss'Z'"

        /** The request in [mime], or null when it holds none. */
        fun of(mime: ByteArray): MeetingRequest? = runCatching {
            val text = calendarText(MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(mime))) ?: return null
            // Undoes iCalendar line folding: a line break followed by a space or tab is removed,
            // joining the continuation to its line.
            val lines = text.replace(Regex("\r?\n[ \t]"), "").lines()
            // Matches the property with or without parameters and returns what follows the first
            // colon of the first matching line.
            fun value(name: String) = lines.firstOrNull { it.startsWith("$name:") || it.startsWith("$name;") }?.substringAfter(':')
            // The result is null unless METHOD is REQUEST and UID, ORGANIZER, DTSTART and DTEND
            // all exist. Only SUMMARY may be missing, and it then becomes empty. Any exception
            // inside runCatching also gives null.
            if (value("METHOD")?.trim() != "REQUEST") return null
            MeetingRequest(
                uid = value("UID") ?: return null,
                summary = value("SUMMARY").orEmpty(),
                organizer = value("ORGANIZER")?.removePrefix("mailto:") ?: return null,
                start = date(value("DTSTART") ?: return null),
                end = date(value("DTEND") ?: return null),
            )
        }.getOrNull()

        /**
         * Values ending in Z are read as UTC, and others in the JVM's default zone. Any other form
         * makes parse throw, which of turns into null.
         */
        private fun date(text: String): Date =
            if (text.endsWith("Z")) SimpleDateFormat(ICAL_UTC).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)
            else SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(text)

        private fun calendarText(part: Part): String? {
            val content = part.content
            return when {
                // Searches depth-first and stops at the first part that yields calendar text.
                content is Multipart -> (0 until content.count).firstNotNullOfOrNull { calendarText(content.getBodyPart(it)) }
                // The body may be a String or a stream. A stream is read fully and decoded as
                // UTF-8.
                part.isMimeType("text/calendar") -> content as? String ?: (content as? java.io.InputStream)?.use { String(it.readBytes(), Charsets.UTF_8) }
                else -> null
            }
        }
    }
}
