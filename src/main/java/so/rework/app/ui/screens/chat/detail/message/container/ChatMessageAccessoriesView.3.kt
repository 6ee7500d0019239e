package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_thread
import so.rework.app.ui.theme.RendaVanTheme

// Draws a comment icon and count inside the accessories container
// when there is at least one comment.
@Composable
private fun CommentsView(commentCount: Int, visibleComments: Boolean, onClick: () -> Unit) {
    // A zero or negative count draws nothing, so there is no container and no click target until
    // at least one comment exists.
    if (commentCount > 0) {
        // While comments are visible, a fixed fill is paired with the white icon tint and white
        // text below; otherwise the icon stays untinted and the text uses secondary text.
        val backgroundColor =
            if (visibleComments) Color(0xFF374151) else RendaVanTheme.colorScheme.datePickerSelectedContainer
        // Icon and count share the container's modifier; only the icon adds a 16dp width.
        AccessoriesContainerView(
            color = backgroundColor,
            onClick = onClick,
            content = { mod: Modifier ->
                val image = painterResource(Res.drawable.chat_thread)
                Image(
                    painter = image,
                    contentDescription = null,
                    modifier = mod.width(16.dp),
                    colorFilter = if (visibleComments) ColorFilter.tint(Color.White) else null
                )
                Text(
                    text = commentCount.toString(),
                    modifier = mod,
                    color = if (visibleComments) Color.White else RendaVanTheme.colorScheme.secondaryText,
                    style = RendaVanTheme.typography.labelSmall
                )
            }
        )
    }
}
