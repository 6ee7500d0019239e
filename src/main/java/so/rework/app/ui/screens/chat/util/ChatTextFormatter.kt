/*
 * Turns chat message HTML into plain text or into a Compose AnnotatedString whose links and
 * mentions are styled and tagged. buildAnnotatedString flattens the HTML through toPlainText, asks
 * ChatTextExtractor for tagged token ranges, then rebuilds the text piece by piece, resolving each
 * mention against the supplied members. Search keyword matches then get a background color over
 * the rebuilt text. LINK annotations carry the URL and PERSON annotations the member index, so a
 * click handler can read them back by tag.
 */
package so.rework.app.ui.screens.chat.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ninefolders.hd3.domain.extension.emailName
import com.ninefolders.hd3.domain.model.chat.MentionMember
import com.ninefolders.hd3.domain.utils.HtmlToTextConverter
import so.rework.app.ui.utils.highlightWords

class ChatTextFormatter {

    companion object {
        /**
         * ignoreAtTag true calls htmlToPlainText with no style; false passes PlainMention.
         * buildAnnotatedString passes true and later treats PERSON token text as mention markup.
         */
        fun toPlainText(html: String, ignoreAtTag: Boolean = false): String {
            return if (ignoreAtTag) {
                ChatHtmlConverter.htmlToPlainText(html)
            } else {
                ChatHtmlConverter.htmlToPlainText(html, ChatHtmlConverter.AtTagConvertStyle.PlainMention)
            }
        }

        fun buildAnnotatedString(
            accountEmail: String?,
            htmlContent: String,
            mentionMembers: List<MentionMember>? = null,
            messageTextColors: ChatMessageTextColors = ChatMessageTextColors(),
            prefix: String? = null,
            searchKeyword: String? = null,
        ): AnnotatedString {
            // The prefix is joined before tokenizing, so token ranges index into prefix plus text;
            // a null prefix adds nothing.
            val textWithPrefix = (prefix ?: "") + toPlainText(htmlContent, true)
            val extractor = ChatTextExtractor(0L)
            // With no mention or link, highlightWords' result is returned directly and no LINK or
            // PERSON annotations are added.
            if (!extractor.containsMentionOrLink(textWithPrefix)) {
                return highlightWords(textWithPrefix, searchKeyword, messageTextColors.searchHighlight)
            }
            return buildAnnotatedString {
                var lastIndex = 0
                // Tokens must be in ascending, non-overlapping order: substring(lastIndex,
                // range.start) throws if a start falls before the previous end.
                val tokens = extractor.extractAnnotatedTokens(textWithPrefix)
                tokens.forEach { range ->
                    append(textWithPrefix.substring(lastIndex, range.start))
                    when (range.tag) {
                        "LINK" -> {
                            val url = range.item
                            // Output offsets come from the builder's length, not range.start,
                            // because replaced mentions change length and the two coordinate
                            // systems drift apart.
                            val start = length
                            append(url)
                            addStyle(
                                style = SpanStyle(
                                    color = messageTextColors.link,
                                    fontWeight = FontWeight.Bold,
                                ),
                                start = start,
                                end = length
                            )
                            addStringAnnotation(
                                tag = "LINK",
                                annotation = url,
                                start = start,
                                end = length
                            )
                        }
                        "PERSON" -> {
                            val atTagText = range.item
                            // A null mentionMembers is passed as an empty list.
                            val mentionMember =
                                ChatHtmlConverter.extractMentionMember(atTagText, mentionMembers ?: emptyList())
                            val index = mentionMember?.index
                            // Both the member and its index are needed for a styled, clickable
                            // mention; otherwise the fallback branch shows plain text.
                            if (mentionMember != null && index != null) {
                                val name = emailName(
                                    mentionMember.member.displayName,
                                    mentionMember.member.emailAddress
                                )
                                val mentionText = "@$name"
                                val start = length
                                // end is computed before appending and equals the builder's length
                                // once mentionText is added.
                                val end = start + mentionText.length
                                append(AnnotatedString(
                                    text = mentionText,
                                    spanStyle = SpanStyle(
                                        color = messageTextColors.mentionText,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        background = if (mentionMember.member.emailAddress == accountEmail) {
                                            // Example: when the mentioned address equals
                                            // accountEmail, the mention is drawn on
                                            // mentionedMeBackground.
                                            messageTextColors.mentionedMeBackground
                                        } else {
                                            messageTextColors.mentionBackground
                                        }
                                    )
                                ))
                                // The annotation value is the member's index, not its name.
                                addStringAnnotation("PERSON", index, start, end)
                            } else {
                                // An unresolved mention is shown as "@" plus the markup's plain
                                // text, unstyled and without an annotation.
                                val plain = HtmlToTextConverter.convertHtmlToPlainText(atTagText)
                                append("@$plain")
                            }
                        }
                        else -> {
                            // Any other tag is appended unchanged, with no style or annotation.
                            append(range.item)
                        }
                    }
                    // lastIndex stays in textWithPrefix coordinates, not output coordinates.
                    lastIndex = range.end
                }
                // Appends whatever follows the last token, or the whole text when no token was
                // returned.
                append(textWithPrefix.substring(lastIndex))
                if (!searchKeyword.isNullOrBlank()) {
                    val highlightColor = messageTextColors.searchHighlight
                    val keyword = searchKeyword.lowercase()
                    // Matching runs over the rebuilt text, so it finds what is displayed, such as
                    // a resolved "@name", not the source markup.
                    val originalText = this.toAnnotatedString().text
                    val lowerText = originalText.lowercase()
                    var index = lowerText.indexOf(keyword)
                    while (index >= 0) {
                        val start = index
                        val end = index + keyword.length
                        addStyle(
                            style = SpanStyle(background = highlightColor),
                            start = start,
                            end = end
                        )
                        // The next search starts after the match, so matches never overlap: "aa"
                        // in "aaa" highlights only the first two characters.
                        index = lowerText.indexOf(keyword, index + keyword.length)
                    }
                }
            }
        }
    }
}
