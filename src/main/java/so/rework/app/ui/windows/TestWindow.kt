/*
 * Two Compose experiments are shown one above the other in a test window. The first lays one
 * string out twice, once with a text measurer drawn on a spacer and once as a 30 dp Text. When the
 * Text overflows, it works out a line limit from its box height and writes it to the shared
 * maxLine state, which both layouts read. The second lists five items and records each item's
 * bounds after layout. On drag it selects every item whose bounds overlap the rectangle between
 * the drag start and the pointer, and draws that rectangle behind the list.
 */
package so.rework.app.ui.windows

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.rememberWindowState
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.DefaultComponentContext
import java.awt.Dimension
import kotlinx.coroutines.launch
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun TempView(component: DefaultTestComponent) {
    // Starts at Int.MAX_VALUE so the first layout has no line limit. Both layouts read this state,
    // so a new value recomposes the Text and invalidates the spacer's draw cache.
    var maxLine by remember { mutableStateOf<Int>(Int.MAX_VALUE) }
    // A plain local rather than state, so both layouts always measure the same fixed string.
    var title = "1Hello2Hello3Hello4Hello5Hello6Hello7Hello8Hello9Hello"

    Row(
        modifier = Modifier
            .fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val contentMeasurer = rememberTextMeasurer()
        // Keyed only on the measurer, so the same block is reused across recompositions.
        // drawWithCache reruns it when the draw size changes or when a state it read, such as
        // maxLine, changes.
        val cache: CacheDrawScope.() -> DrawResult = remember(contentMeasurer) {
            {
                // The width is fixed to the spacer's pixel width and the height is unbounded, so
                // lines wrap at that width. Only maxLine cuts them off, with an ellipsis on the
                // last kept line.
                val contentLayoutResult =  contentMeasurer.measure(
                    text = AnnotatedString(title),
                    style = TextStyle(fontSize = 18.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxLine,
                    constraints = Constraints.fixedWidth(size.width.toInt()),
                )
                Log.e("MASTER", "size : ${contentLayoutResult.size} / LineCount: ${contentLayoutResult.lineCount}")
                onDrawWithContent {
                    // The grey rectangle is sized to the measured text, not to the spacer, which
                    // makes the laid-out text height visible.
                    drawRect(color = Color.LightGray, size = contentLayoutResult.size.toSize())
                    drawText(contentLayoutResult)
                }
            }
        }
        // The Spacer draws nothing of its own. Its 100 dp size only sets the width the cache block
        // measures against.
        Spacer(Modifier
            .drawWithCache(cache)
            .size(100.dp))

        Box(Modifier.size(100.dp).background(Color.Cyan))

        // At 18 sp the string cannot fit a 30 by 30 dp box, so the first layout overflows and the
        // callback below lowers maxLine.
        Text(
            title,
            modifier = Modifier
                .width(30.dp)
                .height(30.dp),
            style = TextStyle(fontSize = 18.sp),
            maxLines = maxLine,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = remember {{
                // The callback is remembered once with no keys. It stays correct because it writes
                // maxLine through state rather than holding a copy.
                Log.e("MASTER", "hasVisualOverflow : ${it.hasVisualOverflow} / didOverflowHeight : ${it.didOverflowHeight}")
                if(it.hasVisualOverflow){
                    // This estimates how many whole lines fit in the box, using the average line
                    // height. For example, 79 px of height and 300 px of text over 6 lines gives
                    // floor(79 / 50) = 1.
                    // At least one line is kept, as a line taller than the box would give 0.
                    val fittingLines = kotlin.math.floor(it.size.height / (it.multiParagraph.height / it.lineCount)).toInt().coerceAtLeast(1)
                    // Writing only on a change keeps the log to one line per new limit. Writing
                    // the same value would not recompose anyway under the default equality policy.
                    if(fittingLines != maxLine){
                        // This recomposes the Text with the new limit. Because the cache block
                        // read maxLine, the spacer's measurement is redone with the same limit.
                        maxLine = fittingLines
                        Log.e("MASTER", "maxLine : ${maxLine}")
                    }
                }
            }}
        )
    }
}

@Composable
private fun TestView(component: DefaultTestComponent) {

}

/**
 * The id is the key shared by itemRects and selectedItems. The content is the text shown.
 */
data class SelectableItem(val id: Int, val content: String)

@Composable
fun SelectableColumn() {
    val items = remember {
        listOf(
            SelectableItem(1, "Item 1"),
            SelectableItem(2, "Item 2"),
            SelectableItem(3, "Item 3"),
            SelectableItem(4, "Item 4"),
            SelectableItem(5, "Item 5")
        )
    }

    /**
     * A plain map, not state, so storing bounds during layout triggers no recomposition. Only the
     * drag handler reads it.
     */
    val itemRects = remember { mutableMapOf<Int, Rect>() }
    /**
     * A snapshot list, so adding or clearing ids recomposes the item backgrounds that test
     * membership.
     */
    val selectedItems = remember { mutableStateListOf<Int>() }
    /**
     * Both offsets are null outside a drag. drawBehind reads them, so the overlay redraws on every
     * move.
     */
    var dragStart by remember { mutableStateOf<Offset?>(null) }
    var dragCurrent by remember { mutableStateOf<Offset?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .drawBehind {
                // The nested lets draw only while both offsets are set, that is, during a drag.
                dragStart?.let { start ->
                    dragCurrent?.let { current ->
                        val left = min(start.x, current.x)
                        // The corners are normalised so dragging up or left still gives a positive
                        // size. Start (50, 80) and current (20, 30) give left 20, top 30, right
                        // 50, bottom 80, a 30 by 50 box.
                        val top = min(start.y, current.y)
                        val right = max(start.x, current.x)
                        val bottom = max(start.y, current.y)

                        // A translucent fill comes first, then a solid 2 px outline over the same
                        // box.
                        drawRect(
                            color = Color.Blue.copy(alpha = 0.3f),
                            topLeft = Offset(left, top),
                            size = Size(right - left, bottom - top)
                        )
                        drawRect(
                            color = Color.Blue,
                            topLeft = Offset(left, top),
                            size = Size(right - left, bottom - top),
                            style = Stroke(width = 2f)
                        )
                    }
                }
            }
            .pointerInput(Unit) {
                // Keyed on Unit, so the detector is installed once. Start sets both offsets to the
                // press point, so the box begins at zero size. End and cancel clear only the
                // overlay and keep selectedItems as it stands.
                detectDragGestures(
                    onDragStart = { offset ->
                        dragStart = offset
                        dragCurrent = offset
                    },
                    onDragEnd = {
                        dragStart = null
                        dragCurrent = null
                    },
                    onDragCancel = {
                        dragStart = null
                        dragCurrent = null
                    }
                ) { change, _ ->
                    dragCurrent = change.position

                    // 현재 드래그 영역과 교차하는 아이템들 계산
                    val selectRect = Rect(
                        Offset(min(dragStart!!.x, dragCurrent!!.x), min(dragStart!!.y, dragCurrent!!.y)),
                        Offset(max(dragStart!!.x, dragCurrent!!.x), max(dragStart!!.y, dragCurrent!!.y))
                    )

                    // The selection is rebuilt on every move, so an item the box no longer touches
                    // is deselected. An item not yet laid out has no entry and cannot be selected.
                    selectedItems.clear()
                    // mutableMapOf keeps insertion order, so ids are added in the order items were
                    // first positioned.
                    itemRects.forEach { (id, rect) ->
                        if (selectRect.overlaps(rect)) {
                            selectedItems.add(id)
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each background reads selectedItems, which keeps the colours in step with the current
        // drag.
        items.forEach { item ->
            Text(
                text = item.content,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (item.id in selectedItems)
                            Color.Gray
                        else
                            Color.LightGray
                    )
                    .padding(8.dp)
                    .onGloballyPositioned { coordinates ->
                        val rect = coordinates.let {
                            // Item bounds are stored in the column's own coordinates, like the
                            // drag offsets.
                            val location = it.parentLayoutCoordinates?.localPositionOf(it, Offset.Zero) ?: Offset.Zero
                            val size = it.size
                            // The bounds are built from the top-left and bottom-right corners in
                            // pixels, excluding the Text's own 8 dp padding.
                            Rect(
                                location,
                                Offset(location.x + size.width, location.y + size.height)
                            )
                        }
                        // Each re-layout overwrites the entry for that id, so the stored bounds
                        // follow the latest position.
                        itemRects[item.id] = rect
                    }
            )
        }
    }
}

/**
 * The test component the development window's views take.
 */
class DefaultTestComponent(componentContext: ComponentContext) : ComponentContext by componentContext

/**
 * A development window with the text-overflow view and the drag selection column; the menu bar opens
 * it in a development build.
 */
class TestWindow(appRouter: AppRouter) : AppWindow<DefaultTestComponent>(appRouter, { lifecycle ->
    DefaultTestComponent(DefaultComponentContext(lifecycle))
}) {
    @Composable
    override fun view() {
        // The scope is tied to this composition, and the close request below launches
        // appRouter.exit in it.
        val scope = rememberCoroutineScope()
        // The window settings are passed as named arguments, with a minimum size of 400 by 300.
        // The close request hands this window to appRouter.exit.
        delegate.view(
            isResizable = true,
            windowTitle = "Test",
            exitApplication = false,
            windowClose = false,
            isOpen = true,
            isVisible = true,
            alwaysOnTop = false,
            alwaysOpenNewWindow = false,
            windowMinSize = Dimension(400, 300),
            windowState = rememberWindowState(),
            onCloseRequest = { scope.launch { appRouter.exit(this@TestWindow) } },
            onStart = { _: ComposeWindow -> },
            menuComposable = {},
            onPreviewKeyEvent = { false },
        ) {
            Column {
                // The overflow view gets a fixed 120 dp height above the selection column.
                Box(Modifier.height(120.dp)) { TempView(rootComponent) }
                SelectableColumn()
            }
        }
    }
}

