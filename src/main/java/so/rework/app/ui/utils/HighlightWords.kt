/*
 * Marks matches of a keyword in text with a background span, for Compose text.
 */
package so.rework.app.ui.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** [text] with every occurrence of [keyword] (any case) on a [color] background. */
fun highlightWords(text: String, keyword: String?, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    // A null or blank keyword returns the text unstyled.
    if (keyword.isNullOrBlank()) return@buildAnnotatedString
    var index = text.indexOf(keyword, ignoreCase = true)
    while (index >= 0) {
        addStyle(SpanStyle(background = color), index, index + keyword.length)
        // The search resumes after the match, so matches never overlap: "aa" in "aaa" marks only
        // the first two letters.
        index = text.indexOf(keyword, index + keyword.length, ignoreCase = true)
    }
}
