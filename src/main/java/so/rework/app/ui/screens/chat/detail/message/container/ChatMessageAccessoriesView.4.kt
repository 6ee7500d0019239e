package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_angry
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_heart
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_laugh
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_like
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_ok
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_sad
import app.rendavan.desktop.desktop.generated.resources.chat_reaction_surprised
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import com.ninefolders.hd3.domain.model.chat.ChatReactionType
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.theme.RendaVanTheme

// Rounded, clickable container that lays its content out in a padded row.
@Composable
private fun AccessoriesContainerView(
    modifier: Modifier = Modifier,
    backgroundColor: Color = RendaVanTheme.colorScheme.datePickerSelectedContainer,
    onClick: () -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    // Surface clips to its rounded shape, so the click ripple from the inner Box stays within the
    // 16dp corners.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = backgroundColor
    ) {
        // The caller's modifier goes here, not on the Surface, so its size and click area apply
        // inside the clipped shape.
        Box(
            modifier = modifier.clickable { onClick() },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Children must apply this modifier themselves; it keeps each item at least 16dp
                // tall so they line up along the top.
                content(Modifier.sizeIn(minHeight = 16.dp))
            }
        }
    }
}

// Display text of a reaction; custom reactions carry their own text in data.
@Composable
fun ChatReactionInput.toStringValue(): String? {
    // This when is an expression, so a new ChatReactionType will not compile until it gets a
    // branch here.
    return when (type) {
        ChatReactionType.Ok -> stringResource(Res.string.chat_reaction_ok)
        ChatReactionType.Like -> stringResource(Res.string.chat_reaction_like)
        ChatReactionType.Heart -> stringResource(Res.string.chat_reaction_heart)
        ChatReactionType.Laugh -> stringResource(Res.string.chat_reaction_laugh)
        ChatReactionType.Surprised -> stringResource(Res.string.chat_reaction_surprised)
        ChatReactionType.Sad -> stringResource(Res.string.chat_reaction_sad)
        ChatReactionType.Angry -> stringResource(Res.string.chat_reaction_angry)
        // Only this branch can be nullable, since every other branch resolves a string resource;
        // hence the String? return type.
        ChatReactionType.Custom -> data
    }
}
