/*
 * Draws one step of a vault event timeline inside a lazy list: a dot-and-title header, then a body
 * chosen by the event's type and its position in the list. The caller passes the whole event list,
 * the expanded chunk indices, the end and latest indices and an answer-node flag as State, and the
 * item reads them while composing to pick that body. Chunk groups either list their chunks inline
 * through ChunkItems or show a collapsed Sources card. Other events either show their description
 * plainly or sit inside a TimelineNode with a CirCard or QueryCard. User actions go back to
 * OfficeOraclePaneComponent through showEmail, expandOrCollapse and showSourceList.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rendavan.desktop.desktop.generated.resources.Expand
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.dot
import com.ninefolders.hd3.domain.model.OfficeVault
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.vectorResource
import app.rendavan.desktop.desktop.generated.resources.keyboard_double_arrow_right
import so.rework.app.ui.screens.vault.OfficeOraclePaneComponent
import so.rework.app.ui.screens.vault.component.defaults.CircleParametersDefaults
import so.rework.app.ui.screens.vault.component.defaults.LineParametersDefaults
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Renders one vault event as a lazy-list item of the given LazyItemScope, and the list-wide values
 * arrive as State so they are read during composition.
 */
@Composable
internal fun VaultMessageListItem(
    item: OfficeVault.Event,
    index: Int,
    modifier: Modifier,
    events: State<List<OfficeVault.Event>>,
    expandChunks: State<Set<Int>>,
    component: OfficeOraclePaneComponent,
    endIndex: State<Int>,
    latestIndex: State<Int>,
    hasAnswerNode: State<Boolean>,
    scope: LazyItemScope,
) {
        val data = item.data
        // An empty event emits nothing at all, not even the header row, so it takes no visible
        // space in the list.
        if (data.isEmpty) return
        // Runs inside the scope so that animateItem, an extension on LazyItemScope, can be called.
        scope.run {

            // The outer Column builds its own Modifier, so the caller's modifier parameter only
            // reaches the plain-description Column further down.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .animateItem()
                    .padding(end = 16.dp)
            ) {
                // The header row is the same for every event type; only the body below it changes.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        // The 4.dp spacer above the 8.dp dot makes a 12.dp tall column, and the
                        // Row centres that column against the title text.
                        Spacer(Modifier.height(4.dp))
                        Image(
                            painter = painterResource(Res.drawable.dot),
                            contentDescription = null,
                            modifier = Modifier.size(8.dp)
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    // A null title becomes an empty string, so the Text is still emitted and the
                    // header keeps its layout.
                    val title = data.title ?: ""
                    Text(
                        text = title,
                        color = RendaVanTheme.colorScheme.primaryText,
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }

                // getOrNull returns null for the last index instead of throwing. For example, with
                // 5 events and index 4 it reads index 5 and gets null. Reading events.value here
                // also makes this item recompose when the list changes.
                val nextEvent = events.value.getOrNull(index + 1)?.data

                // Chunk groups are handled on their own; every other event type goes through the
                // shared description and timeline logic in the else branch.
                when (data) {
                    is OfficeVault.ChunkGroup -> {
                        if (nextEvent == null) {
                            // Last event: the chunks are listed inline
                            ChunkItems(
                                modifier = Modifier,
                                data = data,
                                expandChunks = expandChunks.value,
                                showEmail = { id ->
                                    component.showEmail(id)
                                },
                                actionExpandOrCollapse = { chunkIndex, expand ->
                                    component.expandOrCollapse(chunkIndex, expand)
                                }
                            )
                        } else {
                            // A chunk group that is not the last event is shown as a timeline node
                            // holding a compact Sources card, not the full chunk list.
                            TimelineNode(
                                CircleParametersDefaults.circleParameters(
                                    4.dp,
                                    RendaVanTheme.colorScheme.primaryText
                                ),
                                LineParametersDefaults.linearGradient(
                                    startColor = RendaVanTheme.colorScheme.font666666,
                                    endColor = RendaVanTheme.colorScheme.font007AFF
                                )
                            ) {
                                // The first padding sits outside the background and the second
                                // inside it. This gives 8.dp of space above a rounded box and 8.dp
                                // of inset around its content.
                                Column(
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .background(
                                            shape = RoundedCornerShape(4.dp),
                                            color = RendaVanTheme.colorScheme.mainContainerBackground
                                        )
                                        .padding(8.dp)
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Icon(
                                            modifier = Modifier.size(20.dp),
                                            imageVector = vectorResource(Res.drawable.Expand),
                                            contentDescription = null,
                                            tint = RendaVanTheme.colorScheme.secondaryText
                                        )

                                        Text(
                                            text = "Sources",
                                            color = RendaVanTheme.colorScheme.secondaryText,
                                            fontSize = 12.sp
                                        )

                                        // Padding comes after clickable, so the whole 24.dp box
                                        // takes clicks while the icon is drawn in the inner 16.dp
                                        // (24 minus 4 on each side).
                                        Icon(
                                            modifier = Modifier.size(24.dp)
                                                .clipToBounds()
                                                .clickable {
                                                    // Show the full source list
                                                    component.showSourceList(data.chunks)
                                                }
                                                .padding(4.dp),
                                            imageVector = vectorResource(Res.drawable.keyboard_double_arrow_right),
                                            contentDescription = null,
                                            tint = RendaVanTheme.colorScheme.secondaryText
                                        )
                                    }
                                }
                            }
                        }
                    }

                    else -> {
                        // The trimmed copy is used only for the blank checks and for CirCard. A
                        // null description counts as blank.
                        val description = data.description?.trim() ?: ""
                        // Without a following node the description is shown plainly, without a timeline node
                        if (index == endIndex.value || (description.isBlank() && index == latestIndex.value) || nextEvent == null || nextEvent is OfficeVault.NextQuery) {
                            if (description.isNotBlank()) {
                                // Only this branch applies the caller-supplied modifier, with a
                                // 24.dp start inset that lines the text up under the title (8.dp
                                // dot plus 16.dp spacer).
                                Column(
                                    modifier = modifier
                                        .padding(start = 24.dp)
                                ) {
                                    // The text is shown as stored, untrimmed; the trimmed copy
                                    // only decided whether anything is shown.
                                    val text = data.description ?: ""

                                    Text(
                                        text = text,
                                        color = RendaVanTheme.colorScheme.secondaryText,
                                        fontSize = 12.sp
                                    )

                                    // The extra 16.dp gap is added only before a NextQuery event.
                                    if (nextEvent is OfficeVault.NextQuery) {
                                        Spacer(Modifier.height(16.dp))
                                    }
                                }
                            }

                            // return@Column leaves the outer Column's content lambda, so the
                            // TimelineNode below is skipped for every case matched above.
                            return@Column
                        }

                        // Reached only when a later event exists, this is neither the end index
                        // nor the latest index with a blank description, and the next event is not
                        // a NextQuery.
                        TimelineNode(
                            CircleParametersDefaults.circleParameters(
                                4.dp,
                                RendaVanTheme.colorScheme.primaryText
                            ),
                            LineParametersDefaults.linearGradient(
                                startColor = RendaVanTheme.colorScheme.font666666,
                                endColor = RendaVanTheme.colorScheme.font007AFF
                            )
                        ) {
                            // For types other than CIR, SRU and Query the node's circle and line
                            // are still drawn, but with no card inside.
                            when (data) {
                                is OfficeVault.CIR, is OfficeVault.SRU -> {
                                    // The details expander on the card depends on the list-wide
                                    // hasAnswerNode flag, not on this event alone.
                                    CirCard(
                                        description = description,
                                        data = data,
                                        showDetailsExpand = hasAnswerNode.value
                                    )
                                }

                                is OfficeVault.Query -> {
                                    // QueryCard takes no arguments, so nothing from the Query
                                    // event is passed to it here.
                                    QueryCard()
                                }

                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
