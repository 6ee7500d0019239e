/*
 * Renders a chat message's annotated text inside a selection container and stacks transparent
 * boxes over annotated ranges so that links and mentions can be clicked. ChatMessageText builds a
 * ChatMessageTextState from the text, account, mention members and density, and reads its
 * overlayBoxRects state. It then draws one AnnotationOverlay per rect on top of
 * ChatMessageTextContent. Each overlay forwards clicks to onAnnotationClick, offers open and copy
 * menu entries for LINK ranges, and paints a mention chip for PERSON ranges. getInlineContent
 * turns PERSON annotations whose item is an index into mentionMembers into inline placeholders
 * sized by measuring "@displayName" plus padding.
 */
package so.rework.app.ui.screens.chat.detail.message.content

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.open_link
import app.rendavan.desktop.desktop.generated.resources.copy_link

import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.model.chat.MentionMember

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.runIf
import so.rework.app.ui.components.contextmenu.OxContextMenuElement
import so.rework.app.ui.components.contextmenu.OxContextMenu
import so.rework.app.ui.screens.chat.util.ChatMessageTextColors
import so.rework.app.ui.screens.chat.util.toTextSelectionColors
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Draws the message text with an overlay layer; useAnnotationOverlay switches the whole overlay
 * layer off, leaving plain selectable text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatMessageText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    account: AccountEntity? = null,
    mentionMembers: List<MentionMember>,
    messageTextColors: ChatMessageTextColors = ChatMessageTextColors.default(),
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    textStyle: TextStyle,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    useAnnotationOverlay: Boolean = true,
    userOverlayHandHoverIcon: Boolean = true,
    onAnnotationClick: (AnnotatedString.Range<String>, Offset) -> Unit = { _, _ -> },
) {
    // Read once per composition so the open-link callback handed to every overlay uses the current
    // URI handler.
    val uriHandler = LocalUriHandler.current
    val density = LocalDensity.current
    // The state is rebuilt when the text, mentionMembers, account or density change.
    val state = remember(text, mentionMembers, account, density) {
        ChatMessageTextState(
            text,
            account,
            mentionMembers,
            density
        )
    }
    // Reading through the delegate subscribes this composable, so every new list the state
    // publishes recomposes the overlays.
    val overlayBoxRects by state.overlayBoxRects

    // The overlays are later children of this Box, so they draw above the text and receive pointer
    // input first. TopStart keeps their offsets measured from the same top-left origin as the
    // text.
    Box(
        modifier = modifier.wrapContentSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both the selectable text and the overlays' subtree see the selection colors derived from
        // messageTextColors.
        CompositionLocalProvider(
            LocalTextSelectionColors provides messageTextColors.toTextSelectionColors(),
        ) {
            SelectionContainer {
                ChatMessageTextContent(
                    state,
                    overflow,
                    softWrap,
                    maxLines,
                    textStyle,
                    onTextLayout
                )
            }

            // Transparent boxes placed over annotated ranges to handle clicks and context menus
            if (useAnnotationOverlay) {
                if (overlayBoxRects.isNotEmpty()) {
                    // Each rect gets its own overlay; a null entry draws nothing because
                    // AnnotationOverlay returns early.
                    overlayBoxRects.forEach { annotationRect ->
                        AnnotationOverlay(
                            annotationRect,
                            userOverlayHandHoverIcon = userOverlayHandHoverIcon,
                            messageTextColors = messageTextColors,
                            onAnnotationClick = onAnnotationClick,
                            onOpenLink = { link ->
                                uriHandler.openUri(link)
                            },
                            onCopyText = {
                                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                                val selection = StringSelection(it)
                                clipboard.setContents(selection, null)
                            }
                        )
                    }
                }
            }

        }
    }
}

/**
 * Places one transparent box exactly over an annotation's rect and attaches click handling, a
 * context menu and, for mentions, a chip drawn inside the box.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AnnotationOverlay(
    annotationRect: AnnotationRect?,
    selectionRippleEnabled: Boolean = false,
    contextMenuEnabled: Boolean = true,
    userOverlayHandHoverIcon: Boolean = true,
    messageTextColors: ChatMessageTextColors,
    onAnnotationClick: (AnnotatedString.Range<String>, Offset) -> Unit,
    onOpenLink: (String) -> Unit,
    onCopyText: (String) -> Unit,
) {
    // A null rect produces no layout at all, so nothing covers the text there.
    if (annotationRect == null) {
        return
    }

    // Keyed on the rect, so a moved or resized rect replaces the held value instead of keeping the
    // stale one.
    val rectState = remember(annotationRect.rect) { mutableStateOf(annotationRect.rect) }
    // Remembered so the clickable keeps the same interaction source across recompositions.
    val memoizedInteractionSource = remember { MutableInteractionSource() }
    // selectionRippleEnabled defaults to false and ChatMessageText never passes it, so overlays
    // created there show no press indication.
    val indication = if (selectionRippleEnabled) LocalIndication.current else null

    // Width and height come from the rect's edges. For example, left 10.dp and right 58.dp give a
    // 48.dp wide box placed 10.dp from the left.
    Box(
        modifier = Modifier
            .offset(
                rectState.value.left,
                rectState.value.top
            )
            .size(
                width = rectState.value.right - rectState.value.left,
                height = rectState.value.bottom - rectState.value.top
            )
            .background(Color.Transparent)
            .pointerHoverIcon(if (userOverlayHandHoverIcon) PointerIcon.Hand else PointerIcon.Default)
            .runIf(userOverlayHandHoverIcon) {
                // Clicks are wired only when the hand-cursor flag is true, so that flag turns both
                // the cursor and click handling on or off. The click reports Offset.Zero rather
                // than the pointer position.
                combinedClickable(
                    interactionSource = memoizedInteractionSource,
                    indication = indication,
                    onClick = { onAnnotationClick.invoke(annotationRect.annotation, Offset.Zero) }
                )
            },
    ) {
        // The menu wrapper fills the overlay box, so a right-click anywhere on the annotated range
        // opens it.
        if (contextMenuEnabled) {
            OxContextMenu(
                modifier = Modifier.matchParentSize(),
                contextMenu = {
                    if (annotationRect.annotation.tag == "LINK") {
                        // Only LINK annotations get entries. Their item string is used directly as
                        // the URI to open or the text to copy.
                        listOf(
                            OxContextMenuElement.ContextTextEntry(
                                text = stringResource(Res.string.open_link),
                                onClick = {
                                    onOpenLink(annotationRect.annotation.item)
                                }
                            ),
                            OxContextMenuElement.ContextTextEntry(
                                text = stringResource(Res.string.copy_link),
                                onClick = {
                                    onCopyText(annotationRect.annotation.item)
                                }
                            )
                        )
                    } else {
                        // Other tags get an empty menu list.
                        listOf()
                    }
                },
                content = {
                    if (annotationRect.annotation.tag == "PERSON") {
                        // A PERSON range with a null or empty display text leaves the box
                        // transparent, so the underlying text shows through.
                        annotationRect.displayText
                            ?.takeIf { it.isNotEmpty() }
                            ?.let {
                                // The chip fills the overlay box. isMe() picks the "mentioned me"
                                // background instead of the normal mention background.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(
                                            if (annotationRect.isMe()) messageTextColors.mentionedMeBackground else messageTextColors.mentionBackground,
                                            shape = RoundedCornerShape(4.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Mentions of the current user are drawn in bold on top of the
                                    // stronger background.
                                    Text(
                                        color = messageTextColors.mentionText,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier,
                                        text = it,
                                        style = if (annotationRect.isMe()) RendaVanTheme.typography.bodyMedium.copy(
                                            fontWeight = FontWeight.Bold
                                        ) else RendaVanTheme.typography.bodyMedium
                                    )
                                }
                            }
                    }
                }
            )
        }
    }
}

private fun getInlineContent(
    annotatedString: AnnotatedString,
    textStyle: TextStyle,
    messageTextColors: ChatMessageTextColors?,
    account: AccountEntity?,
    mentionMembers: List<MentionMember>,
    textMeasurer: TextMeasurer,
    density: Density
): Map<String, InlineTextContent> {
    // Scans every string annotation over the whole text. An item that is not an integer is dropped
    // before the tag is checked.
    return annotatedString.getStringAnnotations(0, annotatedString.length)
        .mapNotNull { annotation ->
            val index = annotation.item.toIntOrNull() ?: return@mapNotNull null
            if (annotation.tag != "PERSON") return@mapNotNull null
            // An index outside mentionMembers, or an entry whose member is null, is skipped
            // instead of throwing.
            val mentionMember = mentionMembers.getOrNull(index)?.member
                ?: return@mapNotNull null

            // The annotation is paired with its member but later ignored by associate; only the
            // member determines the key and the content.
            mentionMember to annotation
        }.associate { (member, _) ->
            val placeholderText = "@${member.displayName}"
            // Measures the exact label the chip will show, in the same style, so the placeholder
            // matches the rendered text.
            val textLayoutResult = textMeasurer.measure(text = placeholderText, style = textStyle)
            // The measured size is in pixels and is converted to dp. For example, 40 px at density
            // 2 becomes 20.dp.
            val textWidth = with(density) { textLayoutResult.size.width.toDp() }
            val textHeight = with(density) { textLayoutResult.size.height.toDp() }
            // The same padding is passed to InlineMentionChip, keeping the chip's content
            // consistent with the reserved space.
            val horizontalPadding = 4.dp
            val verticalPadding = 3.dp

            // Keys are the placeholder text, so several mentions of the same display name collapse
            // into one map entry. The dp totals are reused as sp values: 20.dp plus 2×4.dp gives a
            // width of 28.sp.
            placeholderText to InlineTextContent(
                placeholder = Placeholder(
                    width = (textWidth + horizontalPadding * 2).value.sp,
                    height = (textHeight + verticalPadding * 2).value.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                )
            ) {
                // Receives the optional messageTextColors and account unchanged, along with the
                // padding and label used for the placeholder size.
                InlineMentionChip(
                    member,
                    account,
                    messageTextColors,
                    horizontalPadding,
                    verticalPadding,
                    placeholderText,
                    textStyle
                )
            }
        }
}
