/*
 * Each feature loads a message from the repository and passes its text to the AI service on
 * Dispatchers.Default. A message that cannot be found gives null. Signatures are kept in a JSON
 * file keyed by the lower-cased sender, so saveSignature and getSignature match regardless of
 * letter case.
 */
package com.ninefolders.hd3.domain.manager

import com.ninefolders.hd3.data.store.JsonFile
import com.ninefolders.hd3.domain.repository.MessageRepository
import com.rework.foundation.model.ai.AiReply
import com.rework.foundation.model.ai.AiSignature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import so.rework.stub.ai.AiTextService
import so.rework.stub.ai.events
import so.rework.stub.ai.infos

/** The mail features the AI service answers: sender signatures, summaries and reply drafts. */
class AiIntelligenceController(
    private val messageRepository: MessageRepository,
    private val service: AiTextService,
    private val signatures: JsonFile,
) {
    /** The signature block the sender of [messageId] closes with, or null when it has none. */
    suspend fun generateSignature(messageId: Long): AiSignature? = withContext(Dispatchers.Default) {
        val m = messageRepository.getMessage(messageId) ?: return@withContext null
        // Null when the service finds no signature; otherwise its fields are copied into an
        // AiSignature.
        service.signature(m.bodyText, m.fromName, m.fromAddress)?.let { AiSignature(it.name, it.title, it.company, it.phone, it.email, it.text) }
    }

    fun saveSignature(sender: String, signature: AiSignature) = signatures.write {
        // With org.json, putting a null value removes the key, so a missing field reads back
        // through optString(…, null) as null.
        it.put(sender.lowercase(), JSONObject().put("name", signature.name).put("title", signature.title)
            .put("company", signature.company).put("phone", signature.phone).put("email", signature.email).put("text", signature.text))
    }

    fun getSignature(sender: String): AiSignature? = signatures.read { it.optJSONObject(sender.lowercase()) }?.let {
        // text has no null fallback, so a stored signature without text reads back as an empty
        // string.
        AiSignature(it.optString("name", null), it.optString("title", null), it.optString("company", null),
            it.optString("phone", null), it.optString("email", null), it.optString("text"))
    }

    suspend fun summarize(messageId: Long): String? = withContext(Dispatchers.Default) {
        messageRepository.getMessage(messageId)?.let { service.summarize(it.bodyText) }
    }

    /** The tasks, events and information the AI service finds in [messageId]; null when the message is gone. */
    suspend fun extract(messageId: Long): com.rework.foundation.model.ai.AiExtraction? = withContext(Dispatchers.Default) {
        val m = messageRepository.getMessage(messageId) ?: return@withContext null
        val people = (m.to + m.cc).map { Regex("<([^>]+)>").find(it)?.groupValues?.get(1) ?: it.trim() }
        val today = java.time.LocalDate.now().toString()
        // Task ids take the form "<messageId>-t<index>", for example 42-t0. A task is overdue only
        // when its due date is yyyy-mm-dd and sorts before today's ISO date as text, so
        // "2020-01-02" < "2020-01-10" holds.
        com.rework.foundation.model.ai.AiExtraction(
            tasks = service.tasks(m.bodyText, people).mapIndexed { i, t ->
                com.rework.foundation.model.ai.AiTaskExtraction("$messageId-t$i", t.subject, null, t.assignee, null, t.dueDate, null,
                    com.rework.foundation.model.ai.AiEmailStatus.Open.value, null, t.dueDate?.let { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && it < today } == true)
            },
            events = service.events(m.bodyText, listOfNotNull(m.fromAddress) + people).mapIndexed { i, e ->
                com.rework.foundation.model.ai.AiEventExtraction("$messageId-e$i", e.title, e.location, e.start, null, false, e.title, e.meetingLink, e.attendees)
            },
            infos = service.infos(m.bodyText).map { (key, values) -> com.rework.foundation.model.ai.AiInfoExtraction(key, values) },
        )
    }

    suspend fun draftReply(messageId: Long): AiReply? = withContext(Dispatchers.Default) {
        val m = messageRepository.getMessage(messageId) ?: return@withContext null
        // "RE: Hi" keeps its subject, since the prefix is matched without case; "Hi" becomes "Re:
        // Hi".
        val subject = if (m.subject.startsWith("Re:", ignoreCase = true)) m.subject else "Re: ${m.subject}"
        AiReply(subject, service.draftReply(m.subject, m.bodyText, m.fromName))
    }
}
