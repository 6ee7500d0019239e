/*
 * Draws the answer's timeline as a lazy list with one VaultMessageListItem per event, plus the
 * cards used for search steps, the question node and one source's details. The list-wide arguments
 * are wrapped with rememberUpdatedState and passed down as State holders. Each item therefore
 * reads the newest events, expanded indices and end or latest index when it reads them, not the
 * values from its first composition. ScrollToBottomCollector turns emitted pixel distances into
 * animated scrolls of the same LazyListState.
 */
package so.rework.app.ui.screens.vault.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down
import app.rendavan.desktop.desktop.generated.resources.chevron_up
import com.ninefolders.hd3.domain.model.OfficeVault
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.painterResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.screens.vault.OfficeOraclePaneComponent
import so.rework.app.ui.theme.RendaVanTheme
import java.text.DateFormat
import java.util.Date

/**
 * The answer's events as a timeline, one item each.
 */
@Composable
internal fun VaultMessageListViewContent(
    scrollState: LazyListState,
    events: List<OfficeVault.Event>,
    modifier: Modifier,
    expandChunks: Set<Int>,
    component: OfficeOraclePaneComponent,
    endIndex: Int,
    latestIndex: Int,
    hasAnswerNode: Boolean,
) {
    // rememberUpdatedState keeps one holder and updates its value on each recomposition, so
    // lambdas inside items that read .value later still get the current argument.
    val eventsState = rememberUpdatedState(events)
    val expandChunksState = rememberUpdatedState(expandChunks)
    val endIndexState = rememberUpdatedState(endIndex)
    val latestIndexState = rememberUpdatedState(latestIndex)
    val hasAnswerNodeState = rememberUpdatedState(hasAnswerNode)

    // The modifier argument is not used here: the list always fills its space, and the modifier is
    // passed to each item instead.
    LazyColumn(
        state = scrollState,
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // No key is given, so each item's remembered state follows its position in events; scope =
        // this hands the item its LazyItemScope.
        itemsIndexed(events) { index, item ->
            VaultMessageListItem(
                item = item,
                index = index,
                modifier = modifier,
                events = eventsState,
                expandChunks = expandChunksState,
                component = component,
                endIndex = endIndexState,
                latestIndex = latestIndexState,
                hasAnswerNode = hasAnswerNodeState,
                scope = this,
            )
        }
    }
}

/**
 * Scrolls the list by each distance it is given, so a list at the bottom follows new items.
 */
internal class ScrollToBottomCollector(private val scrollState: LazyListState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero and negative distances are ignored, so the list is never pulled upward. Each emit
        // suspends until its animation ends, so values scroll one after another: 40 then 60 moves
        // 100 px in total.
        if (value > 0) {
            scrollState.animateScrollBy(value.toFloat())
        }
    }
}

/**
 * A search or reading step: its description and, when shown, its details behind an expander.
 */
@Composable
internal fun CirCard(
    description: String,
    data: OfficeVault.Data,
    showDetailsExpand: Boolean,
) {
    // Only CIR and SRU data carry details; any other data gets an empty list, which hides the
    // chevron and leaves the row unclickable.
    val details = when (data) {
        is OfficeVault.CIR -> data.details
        is OfficeVault.SRU -> data.details
        else -> emptyList()
    }
    // Keyed by data, so a card reused for different data starts collapsed again.
    var expanded by remember(data) { mutableStateOf(false) }

    Column(modifier = Modifier.padding(start = 24.dp, top = 4.dp, bottom = 8.dp)) {
        Row(
            modifier = if (showDetailsExpand && details.isNotEmpty()) {
                Modifier.handMouseClickable(indication = null) { expanded = !expanded }
            } else {
                Modifier
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, false) lets a long description shrink to leave room for the chevron
            // without stretching a short one across the row.
            Text(
                text = description,
                color = RendaVanTheme.colorScheme.secondaryText,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f, false),
            )
            if (showDetailsExpand && details.isNotEmpty()) {
                Icon(
                    painter = painterResource(if (expanded) Res.drawable.chevron_up else Res.drawable.chevron_down),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // Tests showDetailsExpand as well, so turning it off hides the details even while expanded
        // stays true.
        AnimatedVisibility(showDetailsExpand && expanded) {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                details.forEach {
                    Text(text = "• $it", color = RendaVanTheme.colorScheme.secondaryText, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The question's node: the question itself stands in the compose field, so the node only keeps the
 * timeline's spacing.
 */
@Composable
internal fun QueryCard() {
    Spacer(Modifier.height(8.dp))
}

/**
 * One source's sender, date and the sentences that hold the question's words, with a link that
 * opens the email.
 */
@Composable
internal fun ChunkDetailsContent(
    chunk: OfficeVault.Chunk,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Date takes chunk.timestamp as epoch milliseconds; the format uses the default locale and
        // time zone, with a medium date and a short time.
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(chunk.timestamp))
        // listOfNotNull drops a null sender, leaving only the date; a sender "A" gives "A · "
        // followed by the date.
        Text(
            text = listOfNotNull(chunk.from, date).joinToString(" · "),
            color = RendaVanTheme.colorScheme.secondaryText,
            fontSize = 12.sp,
        )
        Text(
            text = chunk.text,
            color = RendaVanTheme.colorScheme.primaryText,
            fontSize = 12.sp,
        )
        // An empty message id means there is nothing to open, so no link is drawn.
        if (chunk.messageId.isNotEmpty()) {
            Text(
                text = "Open email",
                color = RendaVanTheme.colorScheme.font007AFF,
                fontSize = 12.sp,
                modifier = Modifier.handMouseClickable(indication = null, onClick = onOpen),
            )
        }
    }
}
