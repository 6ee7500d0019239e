package so.rework.app.ui.model.threads

import org.json.JSONArray
import org.json.JSONObject

/** What the thread page is told about a conversation's messages. */
object Thread {
    data class Address(val name: String?, val email: String) {
        fun toJson(): JSONObject = JSONObject().put("name", name ?: JSONObject.NULL).put("email", email)
    }

    /** One message of the thread; [aiExtractionFeedback] is the user's verdict on its extraction (null when none). */
    data class Message(
        val id: Long,
        val fromAddr: Address,
        val toList: List<Address>,
        val ccList: List<Address>,
        val replyTo: List<Address>,
        val aiExtractionFeedback: Boolean?,
    )

    /** The answer to the page's extraction request. */
    data class AiExtraction(
        val status: String?,
        val extraction: AiThreadExtraction.Extraction,
        val feedbackState: Boolean?,
    ) {
        fun toJson(): String = JSONObject()
            .put("success", true)
            .put("status", status ?: JSONObject.NULL)
            .put("feedback", feedbackState ?: JSONObject.NULL)
            .put("tasks", JSONArray(extraction.tasks.map { it.toJson() }))
            .put("events", JSONArray(extraction.events.map { it.toJson() }))
            .put("infos", JSONArray(extraction.infos.map { JSONObject().put("key", it.key).put("value", it.value) }))
            .toString()
    }

    /** "Name <address>" or a bare address. */
    fun parseAddress(text: String): Address {
        val match = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$").find(text)
        return if (match != null) {
            Address(match.groupValues[1].takeIf { it.isNotBlank() }, match.groupValues[2].trim())
        } else {
            Address(null, text.trim())
        }
    }
}
