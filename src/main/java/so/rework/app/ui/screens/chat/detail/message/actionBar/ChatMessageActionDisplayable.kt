package so.rework.app.ui.screens.chat.detail.message.actionBar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import com.ninefolders.hd3.domain.model.chat.ChatFile

/** An entry of a message action bar: an icon or a text, a tint and a tooltip. */
interface ChatMessageActionDisplayable {
    @Composable
    fun toIcon(): Painter?

    @Composable
    fun toTitle(): String = ""

    @Composable
    fun toText(): String? = null

    @Composable
    fun toTintColor(): Color

    @Composable
    fun toDescription(): String = toTitle()

    fun isEnabled(): Boolean = true
}

/** What to do with a file of a message. */
sealed class ChatFileAction {
    abstract val file: ChatFile

    /** Opens the file with the program the system chooses. */
    data class Open(override val file: ChatFile) : ChatFileAction()

    /** Saves the file in the user's downloads folder. */
    data class Save(override val file: ChatFile) : ChatFileAction()
}
