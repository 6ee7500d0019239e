/*
 * Gives a cold flow: nothing is searched until it is collected, and then the work runs on
 * Dispatchers.Default. The AI service picks keywords, each keyword is searched across all
 * accounts, and the merged matches are handed back to the service for an answer. The steps go out
 * in order: the query, a search summary, sources, matching sentences, the answer, and a narrowing
 * hint when more emails matched.
 */
package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.domain.model.OfficeVault
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.MessageOption
import com.ninefolders.hd3.domain.repository.ConversationRepository
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import so.rework.stub.ai.AiAnswerService

/**
 * Answers Office Oracle's questions from the mail in the store through the AI service: the emails
 * that hold the question's words are its sources.
 */
class OfficeVaultManager(
    private val conversationRepository: ConversationRepository,
    private val preferenceRepository: PreferenceRepository,
    private val service: AiAnswerService,
) {
    /** The steps of the answer to [query], the last one completed; null for a blank question. */
    fun stream(query: String): Flow<OfficeVault.Event>? {
        if (query.isBlank()) return null
        return flow {
            emit(OfficeVault.Event(OfficeVault.Query("query", query.trim())))

            val words = service.keywords(query)
            val option = MessageOption().apply { useConversation = false }
            // One search per keyword across the unified account; a message that matches several
            // words is kept once, by id.
            val messages = words.flatMap { word ->
                conversationRepository.getSearchMessages(Account.unifiedAccount, -1L, word, option).flatMap { it.messages }
            }.distinctBy { it.id }
            val documents = messages.map {
                AiAnswerService.Document(it.messageId.orEmpty(), it.subject, it.fromName ?: it.fromAddress, it.timestamp, it.bodyText)
            }
            // preferenceRepository sets how many documents the service may use for the answer.
            val answer = service.answer(query, documents, preferenceRepository.aiAnswerNumberOfDocument)

            // Counts come from every merged message, so for the words budget and q3 the summary
            // might read "budget: 4 emails" while the headline gives the total number of
            // documents.
            val counts = answer.words.map { word -> word to messages.count { m -> holds(m.subject, m.bodyText, m.fromName, m.fromAddress, word) } }
            emit(OfficeVault.Event(OfficeVault.CIR(
                "search_mail",
                if (answer.words.isEmpty()) "No words to search for" else "${documents.size} emails mention ${answer.words.joinToString(", ")}",
                counts.map { (word, n) -> "$word: $n emails" },
            )))

            if (answer.sources.isNotEmpty()) {
                // A source with no sentences shows the first 300 characters of its body instead.
                val chunks = answer.sources.map { s ->
                    OfficeVault.Chunk(
                        messageId = s.document.id,
                        subject = s.document.subject,
                        from = s.document.from,
                        timestamp = s.document.timestamp,
                        score = s.score,
                        text = s.sentences.joinToString(" ").ifEmpty { s.document.body.take(300) },
                    )
                }
                emit(OfficeVault.Event(OfficeVault.ChunkGroup("sources", "${chunks.size} emails", chunks)))
            }
            if (answer.sentences.isNotEmpty()) {
                emit(OfficeVault.Event(OfficeVault.SRU("read_sources", "${answer.sentences.size} sentences hold the words", answer.sentences)))
            }
            // Marked completed only when no more emails remain; otherwise the NextQuery event
            // below carries completion.
            emit(OfficeVault.Event(OfficeVault.Node(OfficeVault.ANSWER_QUESTION, answer.text), completed = answer.moreSources == 0))
            if (answer.moreSources > 0) {
                emit(OfficeVault.Event(
                    OfficeVault.NextQuery("next_query", "${answer.moreSources} more emails mention these words. Add words to the question to narrow it."),
                    completed = true,
                ))
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * Each field is lower-cased before the check; word is compared as given.
     */
    private fun holds(subject: String, body: String, fromName: String?, fromAddress: String?, word: String): Boolean =
        listOf(subject, body, fromName.orEmpty(), fromAddress.orEmpty()).any { it.lowercase().contains(word) }
}
