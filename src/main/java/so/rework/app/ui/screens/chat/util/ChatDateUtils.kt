package so.rework.app.ui.screens.chat.util

import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

private fun localTime(time: Long) = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())

/** Both times (epoch ms) fall on the same local day; false when either is 0 (none). */
fun isSameDay(a: Long, b: Long): Boolean =
    a != 0L && b != 0L && localTime(a).toLocalDate() == localTime(b).toLocalDate()

/** Both times (epoch ms) show the same local minute; false when either is 0 (none). */
fun isSameDateTime(a: Long, b: Long): Boolean =
    a != 0L && b != 0L && localTime(a).truncatedTo(ChronoUnit.MINUTES) == localTime(b).truncatedTo(ChronoUnit.MINUTES)

@Composable
fun ChatMessageTextColors.toTextSelectionColors(): TextSelectionColors =
    TextSelectionColors(handleColor = selection, backgroundColor = selection.copy(alpha = 0.4f))
