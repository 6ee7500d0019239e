package com.ninefolders.hd3.domain.model

/**
 * Office Oracle's answers over the mailbox. A question is answered as a stream of [Event]s, one per
 * step: the question ([Query]), the search of the mail ([CIR]), the emails found ([ChunkGroup]),
 * what was read in them ([SRU]), the answer ([Node] titled [ANSWER_QUESTION]) and, when more emails
 * matched than were read, a hint for the next question ([NextQuery]). The last event is the
 * completed one.
 */
object OfficeVault {
    const val ANSWER_QUESTION = "answer_question"

    /** One step of an answer; the stream's last event is [completed]. */
    data class Event(val data: Data, val completed: Boolean = false) {
        fun isEmpty(): Boolean = data.isEmpty

        fun isCompleted(): Boolean = completed
    }

    /** What a step shows: its name ([title]) and what it found ([description]). */
    sealed class Data {
        abstract val title: String?
        abstract val description: String?

        /** A step with nothing to show. */
        open val isEmpty: Boolean get() = title.isNullOrBlank() && description.isNullOrBlank()
    }

    data class Query(override val title: String?, override val description: String?) : Data()

    /** The mail search: [details] lists the words searched for and how many emails hold each. */
    data class CIR(override val title: String?, override val description: String?, val details: List<String>) : Data()

    /** The reading of the sources: [details] are the sentences the answer is made of. */
    data class SRU(override val title: String?, override val description: String?, val details: List<String>) : Data()

    data class Node(override val title: String?, override val description: String?) : Data()

    data class NextQuery(override val title: String?, override val description: String?) : Data()

    data class ChunkGroup(override val title: String?, override val description: String?, val chunks: List<Chunk>) : Data() {
        override val isEmpty: Boolean get() = chunks.isEmpty() && super.isEmpty
    }

    /**
     * One source email: [messageId] is its internet message id, [text] the sentences of it that hold
     * the question's words, [score] how well it matches (higher is better).
     */
    data class Chunk(
        val messageId: String,
        val subject: String,
        val from: String?,
        val timestamp: Long,
        val score: Double,
        val text: String,
    )
}
