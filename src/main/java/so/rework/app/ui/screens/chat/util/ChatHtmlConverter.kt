package so.rework.app.ui.screens.chat.util

import com.ninefolders.hd3.domain.model.chat.MentionMember
import com.ninefolders.hd3.domain.utils.HtmlToTextConverter

/**
 * Chat message HTML to text. A mention is written <at id="N">Name</at>, N being its place in the
 * message's mention list.
 */
object ChatHtmlConverter {
    enum class AtTagConvertStyle {
        /** The at-tag stays as it is written, for ChatTextExtractor to find. */
        KeepAtTag,

        /** The at-tag becomes "@Name". */
        PlainMention,
    }

    internal val atTag = Regex("<at\\s+id=\"([^\"]*)\"\\s*>(.*?)</at>", RegexOption.IGNORE_CASE)

    fun htmlToPlainText(html: String): String = htmlToPlainText(html, AtTagConvertStyle.KeepAtTag)

    fun htmlToPlainText(html: String, style: AtTagConvertStyle): String {
        val tags = mutableListOf<String>()
        // The at-tags are set aside while the rest is converted, then put back in the chosen form.
        val marked = html.replace(atTag) { m ->
            tags += when (style) {
                AtTagConvertStyle.KeepAtTag -> m.value
                AtTagConvertStyle.PlainMention -> "@" + HtmlToTextConverter.convertHtmlToPlainText(m.groupValues[2])
            }
            "\u0000${tags.size - 1}\u0000"
        }
        return HtmlToTextConverter.convertHtmlToPlainText(marked).replace(Regex("\u0000(\\d+)\u0000")) { tags[it.groupValues[1].toInt()] }
    }

    /** The member an at-tag names, by its id; null when the tag or the member is unknown. */
    fun extractMentionMember(atTag: String, members: List<MentionMember>): MentionMember? {
        val id = this.atTag.matchEntire(atTag)?.groupValues?.get(1) ?: return null
        return members.firstOrNull { it.index == id }
    }
}
