/*
 * Stand-in for the remote AI service (summaries, extraction, reply drafts, signatures). It runs
 * in-process and computes each answer from the mail text it is given: sentences, addresses and
 * phone numbers found in it. No answer is fixed in advance.
 */
package so.rework.stub.ai

class AiTextService {
    data class Signature(val name: String?, val title: String?, val company: String?, val phone: String?, val email: String?, val text: String)
    data class Task(val subject: String, val assignee: List<String>, val dueDate: String?)

    private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val phoneRegex = Regex("\\+?[0-9][0-9 ()-]{6,}[0-9]")
    private val dateRegex = Regex("\\b(\\d{4}-\\d{2}-\\d{2}|(?:by|before|on) (?:mon|tues|wednes|thurs|fri|satur|sun)day)\\b", RegexOption.IGNORE_CASE)

    fun sentences(text: String): List<String> =
        text.replace(Regex("\\s+"), " ").split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.length > 1 }

    /** The first [count] sentences of the body, without greeting lines. */
    fun summarize(body: String, count: Int = 2): String =
        sentences(body.lineSequence().filterNot { it.trim().matches(Regex("(?i)^(hi|hello|dear)\\b.*[,!]?$")) }.joinToString(" "))
            .take(count).joinToString(" ")

    /** The closing block of a message: the lines after "-- ", else the last paragraph when it is short. */
    fun signature(body: String, senderName: String?, senderEmail: String?): Signature? {
        val lines = body.lines().map { it.trimEnd() }
        val marker = lines.indexOfLast { it == "--" || it == "-- " }
        val block = if (marker >= 0) lines.drop(marker + 1) else {
            val paragraphs = body.trim().split(Regex("\\n\\s*\\n"))
            paragraphs.last().lines().takeIf { paragraphs.size > 1 && it.size in 2..6 } ?: return null
        }.map { it.trim() }.filter { it.isNotEmpty() }
        if (block.isEmpty()) return null
        val text = block.joinToString("\n")
        val name = block.firstOrNull { senderName != null && it.contains(senderName, ignoreCase = true) } ?: block.first()
        val rest = block.filter { it != name && !emailRegex.containsMatchIn(it) && !phoneRegex.containsMatchIn(it) }
        return Signature(
            name = name,
            title = rest.getOrNull(0),
            company = rest.getOrNull(1),
            phone = phoneRegex.find(text)?.value,
            email = emailRegex.find(text)?.value ?: senderEmail,
            text = text,
        )
    }

    /** Sentences that ask for something ("please", "could you", "need to"), with a due day when one is named. */
    fun tasks(body: String, recipients: List<String>): List<Task> =
        sentences(body).filter { Regex("(?i)\\b(please|could you|can you|need to|make sure)\\b").containsMatchIn(it) }
            .map { Task(it, recipients, dateRegex.find(it)?.value) }

    /** A short reply that acknowledges the message's requests. */
    fun draftReply(subject: String, body: String, senderName: String?): String {
        val asks = tasks(body, emptyList())
        val greeting = "Hi ${senderName?.substringBefore(' ') ?: "there"},"
        val middle = if (asks.isEmpty()) "Thanks for your message about \"${subject.ifBlank { "this" }}\"."
        else "Thanks, I will take care of this:\n" + asks.joinToString("\n") { "- ${it.subject}" }
        return "$greeting\n\n$middle\n"
    }
}
