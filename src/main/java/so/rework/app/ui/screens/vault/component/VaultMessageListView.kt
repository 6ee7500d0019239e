/*
 * Renders the vault message pane and its collapsible email chunk cards. VaultMessageListView
 * collects the query, the events and the set of expanded chunk indices from the component, then
 * derives a few indices from the events. It crossfades between a centred title and description,
 * shown while the query is blank, and a selectable event list. A LaunchedEffect watches the list
 * layout and, while the view sits near the bottom, sends the estimated pixel distance to the end
 * into ScrollToBottomCollector. ChunkItems draws each chunk of a ChunkGroup as a card whose open
 * state starts from expandChunks and is reported back through a callback.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down
import app.rendavan.desktop.desktop.generated.resources.chevron_up
import app.rendavan.desktop.desktop.generated.resources.office_oracle_desc
import app.rendavan.desktop.desktop.generated.resources.office_oracle_title

import com.ninefolders.hd3.domain.model.OfficeVault

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.screens.vault.OfficeOraclePaneComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Number of items that may sit below the last visible item while the list still counts as at the
 * bottom; with 10 items, a last visible index of 8 or more qualifies.
 */
const val BOTTOM_THRESHOLD = 1

/**
 * Needs a ColumnScope receiver because the outer Box uses weight to take the height left in the
 * parent column.
 */
@Composable
fun ColumnScope.VaultMessageListView(
    component: OfficeOraclePaneComponent,
    modifier: Modifier = Modifier,
    scrollState: LazyListState
) {
    val query by component.query.collectAsState()
    val events by component.events.collectAsState()
    val expandChunks by component.expandChunks.collectAsState()

    // Evaluates to -1 when there are no events; keying remember on events rebuilds the derived
    // value whenever a new list instance arrives.
    val latestIndex by remember(events) {
        derivedStateOf { events.size - 1 }
    }

    // Points at the last event only once it is completed, otherwise -1; with three events and the
    // last completed, this gives 2.
    val endIndex by remember(events) {
        derivedStateOf {
            val lastEvent = events.lastOrNull()
            if (lastEvent?.isCompleted() == true) events.size - 1 else -1
        }
    }

    // The is-check smart-casts data, so the title comparison only runs on Node entries.
    val hasAnswerNode by remember(events) {
        derivedStateOf {
            events.any {
                it.data is OfficeVault.Node && it.data.title == "answer_question"
            }
        }
    }

    // Restarts on a new query or a change in event count; inside, snapshotFlow re-runs whenever
    // the list layout info changes, such as on scroll or when item sizes change.
    LaunchedEffect(query, events.size) {
        snapshotFlow {
            val layoutInfo = scrollState.layoutInfo
            val visibleItems = layoutInfo.visibleItemsInfo
            val lastVisibleItem = visibleItems.lastOrNull()
            val lastVisibleIndex = lastVisibleItem?.index ?: -1
            // The bottom test compares the last visible index with totalItemsCount - 1 -
            // BOTTOM_THRESHOLD, so one trailing item may still be off screen.
            val isAtBottom = lastVisibleIndex >= scrollState.layoutInfo.totalItemsCount - 1 - BOTTOM_THRESHOLD

            // If the list counts as at the bottom but no item is visible, this yields null, and
            // filterNotNull drops that emission.
            if (events.isNotEmpty() && isAtBottom) {
                lastVisibleItem?.let {
                    // Items after the last visible one are assumed to share its size. With 10
                    // items, last visible index 8, size 100, offset 600 and viewportEndOffset 650,
                    // this gives 1 * 100 + 700 - 650 = 150; a fully shown tail goes negative and
                    // is clamped to 0.
                    val itemsAfter = layoutInfo.totalItemsCount - 1 - lastVisibleItem.index
                    val sizesAfter = itemsAfter * lastVisibleItem.size
                    val offset = lastVisibleItem.offset + lastVisibleItem.size
                    (sizesAfter + offset - layoutInfo.viewportEndOffset).coerceAtLeast(0)
                }
            } else {
                // Away from the bottom the flow emits 0, and distinctUntilChanged passes a value
                // on to the collector only when the distance changes.
                0
            }
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(ScrollToBottomCollector(scrollState))
    }

    // Background, border and clip share one 8dp rounded shape, and the clip keeps child content
    // inside the rounded corners.
    Box(modifier = modifier
        .weight(1f, true)
        .background(
            color = RendaVanTheme.colorScheme.mainContentsBackground,
            RoundedCornerShape(8.dp)
        )
        .border(1.dp, RendaVanTheme.colorScheme.mainContainerOutline, RoundedCornerShape(8.dp))
        .clip(RoundedCornerShape(8.dp))
    ) {
        //  Contents.
        Column {
            Box(
                modifier = Modifier
                    .weight(1f, true)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The target is only whether the query is blank, so typing a non-blank query
                // changes nothing here; the crossfade runs for 300 ms only when blankness flips.
                AnimatedContent(
                    targetState = query.isBlank(),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(300)) togetherWith fadeOut(
                            animationSpec = tween(
                                300
                            )
                        )
                    },
                    label = "messages"
                ) { isEmpty ->
                    if (isEmpty) {
                        // Empty state: the title and description are centred in the whole content
                        // area.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = stringResource(Res.string.office_oracle_title),
                                    color = RendaVanTheme.colorScheme.primaryText,
                                    style = RendaVanTheme.typography.displaySmall.copy(
                                        fontWeight = FontWeight.W500
                                    )
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = stringResource(Res.string.office_oracle_desc),
                                    color = RendaVanTheme.colorScheme.secondaryText,
                                    style = RendaVanTheme.typography.headlineSmall.copy(
                                        fontWeight = FontWeight.W400
                                    )
                                )
                            }
                        }
                    } else {
                        // Wrapping the list in SelectionContainer lets users select and copy the
                        // message text; the derived indices and expandChunks are handed down
                        // unchanged.
                        SelectionContainer {
                            VaultMessageListViewContent(
                                scrollState = scrollState,
                                events = events,
                                modifier = Modifier,
                                expandChunks = expandChunks,
                                component = component,
                                endIndex = endIndex,
                                latestIndex = latestIndex,
                                hasAnswerNode = hasAnswerNode,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the chunks of a group as indented cards, with 8dp spacing above the first card and
 * after every card.
 */
@Composable
internal fun ChunkItems(
    modifier: Modifier,
    data: OfficeVault.ChunkGroup,
    expandChunks: Set<Int>,
    showEmail: (String) -> Unit,
    actionExpandOrCollapse: (index: Int, expanded: Boolean) -> Unit,
) {
    Column(
        modifier = modifier.padding(start = 24.dp)
    ) {
        Spacer(modifier = Modifier.height(8.dp))

        // The lambda's data parameter shadows the group parameter, so from here on data is the
        // single chunk.
        data.chunks.forEachIndexed { index, data ->
            var collapseOrExpand by remember {
                mutableStateOf(
                    expandChunks.contains(index)
                )
            }
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = RendaVanTheme.colorScheme.mainContentsBackground
                ),
                border = BorderStroke(1.dp, Color(0xFFCCCCCC))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // A click flips the local state first, then reports the chunk index with the
                    // new value, so the caller gets the state the card now shows.
                    Row(
                        modifier = Modifier.fillMaxWidth().handMouseClickable(
                            indication = null,
                            onClick = {
                                collapseOrExpand = !collapseOrExpand
                                actionExpandOrCollapse(index, collapseOrExpand)
                            }
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The header shows the zero-based chunk index, the subject and the score
                        // on one line.
                        Text(
                            text = "Email #$index : ${data.subject} (Score:${data.score})",
                            color = RendaVanTheme.colorScheme.secondaryText,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The chevron follows the local state: up while the card is open, down
                        // while it is closed.
                        Icon(
                            painter = painterResource(if (collapseOrExpand) Res.drawable.chevron_up else Res.drawable.chevron_down),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                    }

                    // Details appear only while the card is open; the callback passes the chunk's
                    // messageId to showEmail.
                    AnimatedVisibility(collapseOrExpand) {
                        ChunkDetailsContent(data) { showEmail(data.messageId) }
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
