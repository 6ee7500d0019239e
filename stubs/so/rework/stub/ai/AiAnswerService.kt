/*
 * Stand-in for the remote AI service's question answering (Office Oracle). It runs in-process and
 * answers from the emails it is given: the sources are the emails that hold the question's words,
 * ranked by how many of the words they hold and how often; the answer is made of the sentences of
 * the best sources that hold the words. No answer is fixed in advance.
 */
package so.rework.stub.ai

import kotlin.math.roundToInt

class AiAnswerService(private val text: AiTextService = AiTextService()) {
    data class Document(val id: String, val subject: String, val from: String?, val timestamp: Long, val body: String)
    data class Source(val document: Document, val score: Double, val words: List<String>, val sentences: List<String>)
    data class Answer(val words: List<String>, val sources: List<Source>, val moreSources: Int, val sentences: List<String>, val text: String)

    private val stopWords = setOf(
        "a", "about", "all", "an", "and", "any", "are", "as", "at", "be", "by", "can", "did", "do", "does", "email", "emails",
        "for", "from", "has", "have", "how", "i", "in", "is", "it", "mail", "me", "my", "of", "on", "or", "said", "show", "tell",
        "that", "the", "there", "this", "to", "us", "was", "we", "were", "what", "when", "where", "which", "who", "why", "with", "you",
    )

    /** The words of [query] worth searching for: lower case, without punctuation and common words. */
    fun keywords(query: String): List<String> =
        query.lowercase().split(Regex("[^\\p{L}\\p{N}@._-]+")).map { it.trim('.', '-', '_') }
            .filter { it.length > 1 && it !in stopWords }.distinct()

    fun answer(query: String, documents: List<Document>, limit: Int): Answer {
        val words = keywords(query)
        val ranked = documents.mapNotNull { d ->
            val subject = d.subject.lowercase()
            val body = d.body.lowercase()
            val from = d.from.orEmpty().lowercase()
            val found = words.filter { it in subject || it in body || it in from }
            if (found.isEmpty()) return@mapNotNull null
            val hits = found.sumOf { count(body, it) + 2 * count(subject, it) }
            val score = ((found.size.toDouble() / words.size + hits / 100.0) * 100).roundToInt() / 100.0
            val sentences = text.sentences(d.body).filter { s -> found.any { s.lowercase().contains(it) } }
            Source(d, score, found, sentences)
        }.sortedWith(compareByDescending<Source> { it.score }.thenByDescending { it.document.timestamp })
        val used = ranked.take(limit.coerceAtLeast(1))
        val sentences = used.flatMap { s -> s.sentences.take(2) }.distinct().take(6)
        val answer = when {
            words.isEmpty() -> "The question has no words to search the mail for."
            used.isEmpty() -> "No email mentions ${words.joinToString(", ")}."
            sentences.isEmpty() -> "These emails mention ${words.joinToString(", ")}: " +
                used.joinToString("; ") { "\"${it.document.subject}\"" } + "."
            else -> sentences.joinToString(" ")
        }
        return Answer(words, used, ranked.size - used.size, sentences, answer)
    }

    private fun count(text: String, word: String): Int {
        var n = 0
        var i = text.indexOf(word)
        while (i >= 0) {
            n++
            i = text.indexOf(word, i + word.length)
        }
        return n
    }
}
