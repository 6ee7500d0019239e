package so.rework.app.ui.screens.chat.detail.message.container

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.onClick
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.model.chat.ChatReaction
import com.ninefolders.hd3.domain.model.chat.ChatReactionInput
import so.rework.app.extension.runIf
import so.rework.app.ui.theme.RendaVanTheme

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatReactionStatusFilterButton(
    modifier: Modifier = Modifier,
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    borderColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
    selectedColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
    shape: Shape = RendaVanTheme.shapes.extraLarge
) {
    Text(
        text = text,
        modifier = modifier
            .widthIn(min = 40.dp)
            .runIf(isSelected) {
                background(selectedColor, shape)
            }
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .onClick {
                onClick()
            },
        color = if (isSelected) Color.White else RendaVanTheme.colorScheme.primaryText,
        style = RendaVanTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}

/**
 * Places the status popup 8 px below the laid-out element, in the parent's coordinates.
 */
private inline fun MutableState<Offset>.trackStatusPopupPosition(layoutCoordinates: LayoutCoordinates) {
    val parentPosition = layoutCoordinates.positionInParent()
    // Offset is in pixels, so the 8 is not scaled by density. Example: an element at y = 100 with
    // height 40 puts the popup at y = 148, x unchanged.
    this.value = Offset(
        parentPosition.x,
        parentPosition.y + layoutCoordinates.size.height + 8
    )
}

private inline fun reactionClick(
    onReactionClick: (ChatReactionInput) -> Unit,
    it: ChatReaction
) {
    // Only the reaction's input is passed on, not the reaction itself.
    onReactionClick(it.input)
}
