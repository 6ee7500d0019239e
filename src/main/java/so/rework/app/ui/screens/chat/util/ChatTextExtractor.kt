package so.rework.app.ui.screens.chat.util

import androidx.compose.ui.text.AnnotatedString

/**
 * Finds links ("LINK", the address) and at-tags ("PERSON", the tag as written) in the text of the
 * chat item [id] (0 when the text is not a stored item's).
 */
class ChatTextExtractor(val id: Long) {
    private val link = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+")

    fun containsMentionOrLink(text: String): Boolean =
        ChatHtmlConverter.atTag.containsMatchIn(text) || link.containsMatchIn(text)

    /** The tokens in text order; a link inside an at-tag belongs to the tag. */
    fun extractAnnotatedTokens(text: String): List<AnnotatedString.Range<String>> {
        val persons = ChatHtmlConverter.atTag.findAll(text).map { AnnotatedString.Range(it.value, it.range.first, it.range.last + 1, "PERSON") }.toList()
        val links = link.findAll(text).mapNotNull { m ->
            // Closing punctuation after an address is the sentence's, not the address's.
            val url = m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', '\'')
            AnnotatedString.Range(url, m.range.first, m.range.first + url.length, "LINK")
                .takeIf { l -> persons.none { p -> l.start < p.end && p.start < l.end } }
        }
        return (persons + links).sortedBy { it.start }
    }
}
