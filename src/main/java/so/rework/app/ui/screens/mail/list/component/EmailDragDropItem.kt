/*
 * Draws a rounded badge with a drag icon and a conversation-count label for a given item count,
 * plus a themed preview that renders it with three items. The count picks both the icon and the
 * wording of the label, and colors and text style come from RendaVanTheme.
 */
package so.rework.app.ui.screens.mail.list.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.multi_drag_conversations
import app.rendavan.desktop.desktop.generated.resources.n_conversation
import app.rendavan.desktop.desktop.generated.resources.n_conversations
import app.rendavan.desktop.desktop.generated.resources.single_drag_conversation

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.RendaVanThemePreview

@Composable
fun EmailDragDropItem(itemCount: Int) {
    // A count of 1 or less, including 0 or a negative value, uses the single-conversation icon.
    // Any count of 2 or more uses the multi-conversation icon.
    val image = if (itemCount <= 1) {
        Res.drawable.single_drag_conversation
    } else {
        Res.drawable.multi_drag_conversations
    }
    // The right padding is 16dp and the other sides are 8dp, so the label has more room at its
    // end. The icon and text are spaced 8dp apart and centered vertically.
    Row(
        modifier = Modifier
            .background(
                color = RendaVanTheme.colorScheme.mailDragBackground,
                shape = RoundedCornerShape(
                    size = 3.dp
                )
            )
            .padding(
                start = 8.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 8.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
        // The conditions are checked in order, so large counts are capped first. For example, 150
        // becomes "99+" with the plural string, 0 or 1 becomes "1" with the singular string, and
        // 42 becomes "42" with the plural string.
        val countText = when {
            itemCount > 99 -> stringResource(Res.string.n_conversations, "99+")
            itemCount <= 1 -> stringResource(Res.string.n_conversation, "1")
            else -> stringResource(Res.string.n_conversations, itemCount.toString())
        }

        Text(
            text = countText,
            color = RendaVanTheme.colorScheme.mailDragCountText,
            maxLines = 1,
            style = RendaVanTheme.typography.labelMedium.copy(fontWeight = FontWeight(700))
        )

    }
}

@Composable
fun PreviewDragAndDrop() {
    RendaVanThemePreview {
        // Three items show the multi-conversation icon and the plural label.
        EmailDragDropItem(3)
    }
}
