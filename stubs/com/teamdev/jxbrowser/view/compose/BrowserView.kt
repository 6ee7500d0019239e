/*
 * Stand-in for JxBrowser's Compose view (see engine/Engine.kt): shows the text of the browser's
 * page, a block a line, links and onclick elements clickable. A click selects a block (the page's
 * selection), a right click asks the browser's context-menu callback, matches of find-in-page are
 * marked.
 */
package com.teamdev.jxbrowser.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope
import com.teamdev.jxbrowser.browser.Browser
import com.teamdev.jxbrowser.frame.PageRun
import com.teamdev.jxbrowser.ui.event.MousePressed
import com.teamdev.jxbrowser.view.compose.dnd.DragAndDropOptions

/**
 * Lays out the page as Compose text built from the frame's blocks and runs, unlike JxBrowser's
 * view, which renders the web page itself. The scope and options arguments are never read here.
 * With no main frame the view returns without drawing anything.
 */
@Composable
fun BrowserView(
    browser: Browser,
    modifier: Modifier = Modifier,
    scope: WindowScope? = null,
    options: DragAndDropOptions = DragAndDropOptions(),
) {
    val frame = browser.mainFrame().orElse(null) ?: return
    val document by frame.document.collectAsState()
    val selection by frame.selection.collectAsState()
    val searchText by browser.textFinder().searchText.collectAsState()
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable(interactionSource = interactionSource)
            .pointerInput(browser) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) {
                            val secondary = event.buttons.isSecondaryPressed
                            browser.fire(MousePressed(secondary))
                            runCatching { focusRequester.requestFocus() }
                        }
                    }
                }
            }
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        document.blocks.forEach { block ->
            FlowRow(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                block.runs.forEach { run ->
                    RunText(run, block.heading, run === selection, searchText,
                        onPress = { secondary ->
                            if (secondary) {
                                browser.showContextMenu(run.href, run.text.takeIf { run.href != null })
                            } else if (run.onclick != null) {
                                frame.runOnClick(run.onclick)
                            } else if (run.href == null) {
                                frame.select(run)
                            }
                        })
                }
            }
        }
    }
}

@Composable
private fun RunText(run: PageRun, heading: Boolean, selected: Boolean, searchText: String, onPress: (Boolean) -> Unit) {
    val isLink = run.href != null || run.onclick != null
    val text = buildAnnotatedString {
        var index = 0
        while (index < run.text.length) {
            val match = if (searchText.isEmpty()) -1 else run.text.indexOf(searchText, index, ignoreCase = true)
            if (match < 0) {
                append(run.text.substring(index))
                break
            }
            append(run.text.substring(index, match))
            withStyle(SpanStyle(background = Color(0xFFFFE082))) { append(run.text.substring(match, match + searchText.length)) }
            index = match + searchText.length
        }
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium.merge(
            fontWeight = if (heading) FontWeight.Bold else null,
            color = if (isLink) Color(0xFF1A73E8) else Color.Unspecified,
            textDecoration = if (run.href != null) TextDecoration.Underline else null,
        ),
        modifier = Modifier
            .background(if (selected) Color(0x331A73E8) else Color.Transparent)
            .pointerInput(run) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) onPress(event.buttons.isSecondaryPressed)
                    }
                }
            },
    )
}
