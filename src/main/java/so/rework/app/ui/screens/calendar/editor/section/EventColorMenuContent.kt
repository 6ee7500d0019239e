/*
 * Builds the dropdown entries for picking an event color, using one of two palettes chosen by
 * asking the editor component which kind applies. Each entry shows a palette name and a 16dp
 * swatch. Clicking an entry passes the key's color int to selectEventColor and writes false to the
 * shared expanded state. That closes the menu and turns the chevron back. If neither check is
 * true, the menu gets no items.
 */
package so.rework.app.ui.screens.calendar.editor.section

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.platform.colorMaps
import com.ninefolders.hd3.domain.platform.googleEventColorMaps
import so.rework.app.extension.toName
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.screens.calendar.editor.EventEditComponent
import so.rework.app.ui.screens.contacts.details.extension.toColorInt

@Suppress("ComposableNaming")
class EventColorMenuContent(
    private val component: EventEditComponent,
    private val colorMenuExpand: MutableState<Boolean>,
) {
    /**
     * This is a ColumnScope extension operator, so it is called inside a dropdown's column content
     * and emits one item per palette entry.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The CalDAV check runs first, so when both checks hold, only the CalDAV palette is shown.
        if (component.isCalDavEventColor()) {
            // Items follow the iteration order of colorMaps. The same key feeds both the swatch
            // and the selected value, so the chosen color matches what was shown.
            colorMaps.forEach { colorInfo ->
                OxDropdownMenuItem(
                    text = colorInfo.value.third.toName(),
                    onClick = {
                        component.selectEventColor(colorInfo.key.toColorInt())
                        colorMenuExpand.value = false
                    },
                    content = {
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(
                                    color = Color(colorInfo.key.toColorInt()),
                                    shape = CircleShape
                                )
                        )
                    }
                )
            }
        } else if (component.isGoogleEventColor()) {
            googleEventColorMaps.forEach { colorInfo ->
                val colorMapKey = colorInfo.key
                // In the Google map the name is the second element of the value, unlike the third
                // element used for the CalDAV map.
                val colorName = colorInfo.value.second
                // This item has the same layout and click behaviour as the CalDAV branch. Only the
                // source map and the field used for the name differ.
                OxDropdownMenuItem(
                    text = colorName.toName(),
                    onClick = {
                        component.selectEventColor(colorMapKey.toColorInt())
                        colorMenuExpand.value = false
                    },
                    content = {
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(
                                    color = Color(colorMapKey.toColorInt()),
                                    shape = CircleShape
                                )
                        )
                    }
                )
            }
        }
    }
}
