package com.ninefolders.hd3.domain.utils

/** Turns a piece of HTML into the text a reader sees. */
object HtmlToTextConverter {
    private val lineBreak = Regex("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>")
    private val tag = Regex("<[^>]*>")
    private val entity = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")
    private val named = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0")

    /** Line breaks for <br> and block ends, tags dropped, entities decoded; the outer blank lines trimmed. */
    fun convertHtmlToPlainText(html: String): String =
        unescape(html.replace(lineBreak, "\n").replace(tag, "")).trim('\n', '\r')

    fun unescape(text: String): String = text.replace(entity) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") -> e.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
            e.startsWith("#") -> e.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
            else -> named[e]
        } ?: m.value
    }
}
