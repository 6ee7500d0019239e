/*
 * Shows the event's current color as a 16dp circle, followed by a chevron that points up while the
 * color menu is open. Both inputs are Compose state objects read during composition, so a change
 * to the color or to the expanded flag redraws the row. This class only reads the flag and never
 * writes it. A null color falls back to white.
 */
package so.rework.app.ui.screens.calendar.editor.section

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down

/**
 * The suppression covers the lint rule on composable names, which would otherwise flag the
 * lowercase invoke operator below.
 */
@Suppress("ComposableNaming")
class CalendarEventColorChevron(
    private val eventColor: State<Int?>,
    private val colorMenuExpand: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension operator, this can only be called inside a Row's content, as
     * chevron(). It emits its circle, spacer and icon straight into that row, and turns the icon
     * 180 degrees only while the flag is true.
     */
    @Composable
    operator fun RowScope.invoke() {
        // 1) 텍스트 전 컬러 표시
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(
                    color = (eventColor.value?.let { Color(it) }
                        ?: Color.White),
                    shape = CircleShape
                )
        )
        // This is a fixed 8dp gap between the color dot and the chevron.
        Spacer(modifier = Modifier.width(8.dp))
        // 2) 오른쪽 아이콘 (메뉴가 열리면 뒤집힘)
        Icon(
            painterResource(Res.drawable.chevron_down),
            null,
            modifier = Modifier
                .rotate(if (colorMenuExpand.value) 180f else 0f)
                .size(24.dp),
            tint = Color(0xFF90969F),
        )
    }
}
