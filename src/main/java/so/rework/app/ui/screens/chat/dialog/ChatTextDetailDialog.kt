/*
 * Opens a separate 560 by 640 dp desktop window, titled with the view-all string, that shows the
 * message text through ChatMessageText on a white, vertically scrolling background. Closing the
 * window only calls onClose. Of the annotations clicked, only those tagged LINK do anything: their
 * item, the address, is passed to the URI handler.
 */
package so.rework.app.ui.screens.chat.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.view_all
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.model.chat.MentionMember
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.chat.detail.message.content.ChatMessageText
import so.rework.app.ui.theme.RendaVanTheme

/** The whole text of a long message in a window of its own; its links open in the browser. */
@Composable
fun ChatTextDetailDialog(
    text: AnnotatedString,
    currentAccount: AccountEntity,
    mentions: List<MentionMember>,
    onClose: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // rememberDialogState has no keys, so the size is fixed when the window first opens and later
    // recompositions do not resize it.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(width = 560.dp, height = 640.dp),
        title = stringResource(Res.string.view_all),
    ) {
        // verticalScroll comes before padding, so the 24dp padding scrolls together with the text.
        ChatMessageText(
            modifier = Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(24.dp),
            text = text,
            account = currentAccount,
            mentionMembers = mentions,
            textStyle = RendaVanTheme.typography.bodyMedium,
            onAnnotationClick = { range, _ -> if (range.tag == "LINK") uriHandler.openUri(range.item) },
        )
    }
}
