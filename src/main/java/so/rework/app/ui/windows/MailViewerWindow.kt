/*
 * Opens one conversation in its own window, with a DefaultThreadDetailComponent built from arg's
 * conversation and shown messages. The folder is looked up by the conversation's mailbox id, and
 * the reading pane is fixed to Right. A send-mail action inside opens a new compose window from
 * arg's account, addressed to that one address. Key presses reach the component as shortcuts, and
 * closing asks AppRouter.exit.
 */
package so.rework.app.ui.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import app.rendavan.desktop.webview.WebViewEngine
import com.arkivanov.decompose.DefaultComponentContext
import com.ninefolders.hd3.domain.model.ComposeType
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.virtual.Person
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.mail.detail.threads.DefaultThreadDetailComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailView
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.windowSize

/** A window that shows one conversation in the thread detail, titled by its subject. */
class MailViewerWindow(
    arg: MailViewerWindowArg,
    webViewEngine: WebViewEngine,
    appRouter: AppRouter,
) : AppWindow<ThreadDetailComponent>(appRouter, { lifecycle ->
    DefaultThreadDetailComponent(
        componentContext = DefaultComponentContext(lifecycle),
        webViewEngine = webViewEngine,
        conversation = arg.conversation,
        folder = ServiceLocator.folderRepository.getFolder(arg.conversation.mailboxId),
        readingPane = MutableStateFlow(ReadingPane.Right),
        messages = arg.shownMessages,
        onSendMail = { address ->
            appRouter.showCompose(ComposeWindowArg(ComposeType.New, false, -1L, arg.accountId, to = listOf(Person(null, address))))
        },
    )
}) {
    @Composable
    override fun view() {
        // onCloseRequest is not a coroutine, so the suspending exit is launched in this scope.
        val scope = rememberCoroutineScope()
        // Opens at 900 by 720 dp; the theme's minimumWindow is the floor for resizing.
        val windowState = rememberWindowState(size = DpSize(900.dp, 720.dp))
        // Only KeyDown events go to onShortcutKey, so a press is not handled again on release; the
        // handler always returns false, so the event still reaches the focused content.
        delegate.view(
            isResizable = true,
            windowTitle = rootComponent.conversation.subject,
            exitApplication = false,
            windowClose = false,
            isOpen = true,
            isVisible = true,
            alwaysOnTop = false,
            alwaysOpenNewWindow = true,
            windowMinSize = RendaVanTheme.windowSize.minimumWindow,
            windowState = windowState,
            onCloseRequest = { scope.launch { appRouter.exit(this@MailViewerWindow) } },
            onStart = {},
            menuComposable = {},
            onPreviewKeyEvent = {
                if (it.type == KeyEventType.KeyDown) rootComponent.onShortcutKey(it)
                false
            },
        ) {
            ThreadDetailView(rootComponent)
        }
    }
}
