/*
 * Publishes a toast on the global broker, addressed to the mail pane, saying that a file was
 * saved. run suspends because the resource string is loaded asynchronously.
 */
package so.rework.app.ui.screens.mail.detail.threads

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.saved

import cafe.adriel.broker.GlobalBroker

import com.ninefolders.hd3.domain.model.AppPane
import com.ninefolders.hd3.domain.model.ScreenType
import com.ninefolders.hd3.domain.model.eventbus.EventNotification

import io.github.vinceglb.filekit.core.PlatformFile

import org.jetbrains.compose.resources.getString

internal class SaveAsToastNotifier(
    private val file: PlatformFile,
) {
    suspend fun run() {
        // The saved string is a format pattern, and the file name fills its placeholder.
        val message = getString(Res.string.saved).format(file.name)
        GlobalBroker.publish(
            EventNotification.ShowToastMessage(message = message, type = ScreenType(AppPane.MailPane))
        )
    }
}
