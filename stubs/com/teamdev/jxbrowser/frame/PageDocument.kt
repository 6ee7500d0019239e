/*
 * Part of the JxBrowser stand-in (see engine/Engine.kt): the text of a page as blocks (paragraphs,
 * headings, rows) of runs, each run with the link (href) and onclick of the element it is in.
 */
package com.teamdev.jxbrowser.frame

internal class PageRun(val text: String, val href: String?, val onclick: String?) {
    val html: String
        get() = if (href != null) "<a href=\"${escape(href)}\">${escape(text)}</a>" else escape(text)
}

internal class PageBlock(val runs: List<PageRun>, val heading: Boolean) {
    val text: String get() = runs.joinToString("") { it.text }
}

internal class PageDocument(val blocks: List<PageBlock>) {
    val text: String = blocks.joinToString("\n") { it.text }

    companion object {
        private val BLOCK_TAGS = setOf(
            "p", "div", "br", "li", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "table", "ul", "ol", "hr",
            "section", "header", "footer", "pre", "blockquote", "body", "article", "dl", "dt", "dd",
        )
        private val HEADINGS = setOf("h1", "h2", "h3")
        private val VOID_TAGS = setOf("br", "hr", "img", "meta", "link", "input")
        private val TOKEN = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|([^<]+)")
        private val ATTR = Regex("([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
        private val HIDDEN = Regex("(?is)<!--.*?-->|<![^>]*>|<(head|script|style)\\b.*?</\\1\\s*>")

        fun parse(html: String): PageDocument {
            val blocks = mutableListOf<PageBlock>()
            var runs = mutableListOf<PageRun>()
            var heading = 0
            var blockHeading = false
            // The innermost link/onclick element around the current text.
            val linkStack = ArrayDeque<Triple<String, String?, String?>>()

            fun flush() {
                val trimmed = trimRuns(runs)
                if (trimmed.isNotEmpty()) blocks += PageBlock(trimmed, blockHeading)
                runs = mutableListOf()
                blockHeading = heading > 0
            }

            for (token in TOKEN.findAll(html.replace(HIDDEN, ""))) {
                val text = token.groups[4]?.value
                if (text != null) {
                    // Whitespace collapses to one space everywhere, inside pre too, whereas a
                    // browser keeps the line breaks and spaces of pre text.
                    val decoded = decode(text).replace(Regex("\\s+"), " ")
                    if (decoded.isEmpty()) continue
                    val link = linkStack.lastOrNull()
                    val last = runs.lastOrNull()
                    if (last != null && last.href == link?.second && last.onclick == link?.third) {
                        runs[runs.lastIndex] = PageRun(last.text + decoded, last.href, last.onclick)
                    } else {
                        runs += PageRun(decoded, link?.second, link?.third)
                    }
                    if (heading > 0) blockHeading = true
                    continue
                }
                val closing = token.groupValues[1] == "/"
                val tag = token.groupValues[2].lowercase()
                val attrs = ATTR.findAll(token.groupValues[3]).associate {
                    it.groupValues[1].lowercase() to decode(it.groups[2]?.value ?: it.groupValues[3])
                }
                // Blocks break only on these tag names. Unlike in a browser, CSS display and
                // hidden styles do not change the text.
                if (tag in BLOCK_TAGS) flush()
                if (tag in HEADINGS) {
                    heading = (heading + if (closing) -1 else 1).coerceAtLeast(0)
                    blockHeading = heading > 0
                }
                if (closing) {
                    if (linkStack.lastOrNull()?.first == tag) linkStack.removeLast()
                } else if (tag !in VOID_TAGS && (attrs["href"] != null || attrs["onclick"] != null)) {
                    linkStack.addLast(Triple(tag, attrs["href"], attrs["onclick"]))
                }
            }
            flush()
            return PageDocument(blocks)
        }

        private fun trimRuns(runs: List<PageRun>): List<PageRun> {
            if (runs.isEmpty()) return runs
            val list = runs.toMutableList()
            list[0] = list[0].let { PageRun(it.text.trimStart(), it.href, it.onclick) }
            list[list.lastIndex] = list.last().let { PageRun(it.text.trimEnd(), it.href, it.onclick) }
            return list.filter { it.text.isNotEmpty() }
        }

        /**
         * Only numeric entities and these named ones are decoded; a browser decodes every named
         * entity, so &copy; stays as typed here. A numeric value becomes a single char, so one
         * above FFFF does not give the character a browser shows.
         */
        private fun decode(text: String): String = text
            .replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
            .replace(Regex("&#x([0-9a-fA-F]+);")) { it.groupValues[1].toInt(16).toChar().toString() }
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")
    }
}

internal fun escape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
