/*
 * Holds the draft text and attached files for a room, shows the reply or edit context above the
 * field, and turns the draft into message HTML when it is sent. Reply and edit come from flows on
 * ChatPaneComponent, while the text and files are local state that resets when room.id changes.
 * Enter and the send button both run the same send lambda: it converts the draft with toHtml
 * against the room's members, calls component.sendMessage, then clears the draft. toHtml escapes
 * the text, swaps "@Name" of members for numbered at-tags and turns line breaks into <br>.
 */
package so.rework.app.ui.screens.chat.input

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chat_attach_file
import app.rendavan.desktop.desktop.generated.resources.chat_editing_message
import app.rendavan.desktop.desktop.generated.resources.chat_replying_to
import app.rendavan.desktop.desktop.generated.resources.chat_send
import app.rendavan.desktop.desktop.generated.resources.enter_your_message_here
import com.ninefolders.hd3.domain.entity.ChatRoomEntity
import com.ninefolders.hd3.domain.model.chat.ChatMemberOfRoom
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.screens.chat.ChatPaneComponent
import so.rework.app.ui.screens.chat.util.ChatTextFormatter
import so.rework.app.ui.theme.RendaVanTheme
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Where a message is written: the reply or edit it is part of, the files to send with it, the
 * text. Enter sends (Shift+Enter starts a new line); "@Name" of a room member becomes a mention.
 */
@Composable
fun ChatMessageInput(component: ChatPaneComponent, room: ChatRoomEntity, inThread: Boolean) {
    val replyTo by component.replyTo.collectAsState()
    val editing by component.editing.collectAsState()
    // Keyed on room.id, so switching rooms starts with an empty draft and no files, while the same
    // room keeps its draft across recompositions.
    var text by remember(room.id) { mutableStateOf(TextFieldValue("")) }
    var files by remember(room.id) { mutableStateOf(listOf<File>()) }
    // Only the room's own input takes part in a reply or an edit.
    val reply = replyTo.takeIf { !inThread }
    val edit = editing.takeIf { !inThread }

    // Keyed on the edited message's id, so the old text is loaded once when an edit starts or
    // moves to another message. When the edit ends this effect does nothing; the cancel button and
    // send are what clear the text.
    LaunchedEffect(edit?.messageId) {
        // The old text with the cursor after it, so typing continues it.
        if (edit != null) text = ChatTextFormatter.toPlainText(edit.content).let { TextFieldValue(it, TextRange(it.length)) }
    }
    // Nothing is sent when the text is blank and no file is attached. The text is trimmed first,
    // so leading and trailing spaces and line breaks never reach the HTML. The draft is cleared
    // after sendMessage returns.
    val send = {
        if (text.text.isNotBlank() || files.isNotEmpty()) {
            // Example: "Hi @Ann\nbye" with a member named Ann gives "Hi <at
            // id="0">Ann</at><br>bye" and a mention list holding Ann's email.
            val (html, mentions) = toHtml(text.text.trim(), room.chatMembers)
            component.sendMessage(html, mentions, files, inThread)
            text = TextFieldValue("")
            files = emptyList()
        }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Edit takes precedence over reply when both are set. The reply line shows the sender and
        // the replied text as plain text, kept to one line.
        val context = when {
            edit != null -> stringResource(Res.string.chat_editing_message)
            reply != null -> stringResource(Res.string.chat_replying_to, reply.senderName) + ": " + ChatTextFormatter.toPlainText(reply.content)
            else -> null
        }
        if (context != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(context, Modifier.weight(1f), style = RendaVanTheme.typography.labelMedium, color = RendaVanTheme.colorScheme.secondaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Cancelling an edit also drops the loaded text, while cancelling a reply keeps
                // whatever was typed.
                OxIconButton(onClick = {
                    if (edit != null) text = TextFieldValue("")
                    component.cancelReplyOrEdit()
                }) { Icon(Icons.Default.Close, contentDescription = "cancel") }
            }
        }
        files.forEach { file ->
            Row(
                Modifier.border(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder, RendaVanTheme.shapes.large).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(file.name, style = RendaVanTheme.typography.labelMedium)
                // List minus removes only the first element equal to file, so one click drops one
                // entry.
                OxIconButton(onClick = { files = files - file }) { Icon(Icons.Default.Close, contentDescription = "remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The attach button is hidden while editing, so no files can be added to an edit;
            // files already in the list stay there.
            if (edit == null) {
                OxIconButton(onClick = { files = files + pickFiles() }) {
                    Icon(Icons.Default.AttachFile, contentDescription = stringResource(Res.string.chat_attach_file))
                }
            }
            // The field grows up to 160dp and is capped there. The test tag depends on inThread,
            // so the room and thread inputs have different tags.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 160.dp)
                    .testTag(if (inThread) "chatThreadInput" else "chatInput")
                    .onPreviewKeyEvent {
                        // This handler sees the key before the text field does. Returning true for
                        // every Enter event, down and up, keeps the field from inserting its own
                        // line break.
                        if (it.key == Key.Enter) {
                            // Shift+Enter puts a line break in place of the selection; Enter alone sends.
                            if (it.type == KeyEventType.KeyDown) {
                                // Example: with text "ab" and "b" selected (1 to 2), Shift+Enter
                                // gives "a\n" with the cursor at 2.
                                if (!it.isShiftPressed) send()
                                else text = TextFieldValue(text.text.replaceRange(text.selection.min, text.selection.max, "\n"), TextRange(text.selection.min + 1))
                            }
                            true
                        } else false
                    },
                placeholder = { Text(stringResource(Res.string.enter_your_message_here)) },
                shape = RendaVanTheme.shapes.large,
            )
            OxIconButton(onClick = send, modifier = Modifier.testTag(if (inThread) "chatThreadSend" else "chatSend")) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(Res.string.chat_send), tint = RendaVanTheme.colorScheme.primaryHighlight)
            }
        }
    }
}

/**
 * The file dialog has no owner frame and allows several files to be chosen; a null result becomes
 * an empty list.
 */
private fun pickFiles(): List<File> {
    val dialog = FileDialog(null as Frame?)
    dialog.isMultipleMode = true
    dialog.isVisible = true
    return dialog.files.orEmpty().toList()
}

/**
 * [text] as message HTML: special characters escaped, lines broken with <br>, and each "@Name" of
 * a room member written as an at-tag; returns the HTML and the mentioned addresses in tag order.
 */
internal fun toHtml(text: String, members: List<ChatMemberOfRoom>): Pair<String, List<String>> {
    // & is replaced first, so the & inside the later &lt; and &gt; is not escaped a second time.
    var html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val mentions = mutableListOf<String>()
    // Longer names first, so "@Ann Lee" is not taken for "@Ann".
    members.filter { it.name.isNotBlank() }.sortedByDescending { it.name.length }.forEach { member ->
        val escaped = member.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // The name is matched in its escaped form because the text was escaped first. The
        // lookbehind rejects a word character or ">" before the @, so "me@Ann" does not match. The
        // lookahead rejects a word character or "<" after the name, so "@Annie" does not match
        // Ann.
        val pattern = Regex("(?<![\\w>])@" + Regex.escape(escaped) + "(?![\\w<])")
        if (pattern.containsMatchIn(html)) {
            // Every occurrence of this name gets the same id, the list size before this member is
            // added. Ids therefore count up from 0 in the order members are matched, longest name
            // first, not by position in the text.
            html = html.replace(pattern) { "<at id=\"${mentions.size}\">$escaped</at>" }
            mentions += member.email
        }
    }
    // Lines are broken last, so a name at the start or end of a line is still a mention.
    return html.replace("\n", "<br>") to mentions
}
