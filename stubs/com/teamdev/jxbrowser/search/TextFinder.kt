/*
 * Stand-in for JxBrowser's find-in-page (see engine/Engine.kt): counts the matches of a text in the
 * page's text and steps through them.
 */
package com.teamdev.jxbrowser.search

import com.teamdev.jxbrowser.frame.Frame
import java.util.function.Consumer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Match [selectedMatch] (1-based, 0 when none) of [numberOfMatches]. */
class FindResult(private val selectedMatch: Int, private val numberOfMatches: Int) {
    fun selectedMatch(): Int = selectedMatch
    fun numberOfMatches(): Int = numberOfMatches
}

class TextFinder internal constructor(private val frame: () -> Frame?) {
    private var lastText: String? = null
    private var selected = 0
    private val _searchText = MutableStateFlow("")
    /** The text whose matches the view marks, "" when none. */
    val searchText: StateFlow<String> = _searchText

    /**
     * Finds [text] (case-insensitive unless [matchCase]). The same text again moves to the next
     * match ([forward]) or the previous one, wrapping around.
     */
    @Synchronized
    fun find(text: String, forward: Boolean = true, matchCase: Boolean = false, callback: Consumer<FindResult>) {
        val pageText = frame()?.text().orEmpty()
        val count = countMatches(pageText, text, matchCase)
        selected = when {
            count == 0 -> 0
            text != lastText || selected == 0 -> if (forward) 1 else count
            forward -> selected % count + 1
            else -> if (selected <= 1) count else selected - 1
        }
        lastText = text
        _searchText.value = if (count == 0) "" else text
        callback.accept(FindResult(selected, count))
    }

    @Synchronized
    fun stopFindingAndClearSelection() {
        lastText = null
        selected = 0
        _searchText.value = ""
    }

    private fun countMatches(text: String, word: String, matchCase: Boolean): Int {
        if (word.isEmpty()) return 0
        var count = 0
        var index = text.indexOf(word, 0, ignoreCase = !matchCase)
        while (index >= 0) {
            count++
            index = text.indexOf(word, index + word.length, ignoreCase = !matchCase)
        }
        return count
    }
}
