/*
 * Builds the mail screen. MailPaneView shows the progress, error and user-action dialogs, routes
 * toasts to a snackbar host and can dismiss them on request, and passes key-down events to the
 * component as shortcuts. It then lays out a Scaffold with top bar, snackbar host and content
 * inside a drag container. Drawer values, toolbar visibility and the focus requester are created
 * once here and handed to the top bar, content and folder menu helpers. MailListAndDetail picks
 * the list and detail layout from the reading pane setting, and OldDetailsKeyRemoved drops the
 * saved state of a detail key once another key is selected.
 */
package so.rework.app.ui.screens.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.LocalWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.arkivanov.decompose.Child
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.flow.ThrottleConfiguration
import com.ninefolders.hd3.domain.flow.throttleTime
import com.ninefolders.hd3.domain.model.ClearToastType
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.ToastActionType
import com.ninefolders.hd3.domain.model.ToastBarState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.splitpane.HorizontalSplitPane
import org.jetbrains.compose.splitpane.VerticalSplitPane
import org.jetbrains.compose.splitpane.rememberSplitPaneState
import so.rework.app.extension.collectAsEffect
import so.rework.app.ui.components.dialogs.OxProgressDialog
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.components.splitpane.horizontalSplitter
import so.rework.app.ui.components.splitpane.verticalSplitter
import so.rework.app.ui.dropdrop.DragContainer
import so.rework.app.ui.model.ProgressDialogState
import so.rework.app.ui.screens.base.ToastEffect
import so.rework.app.ui.screens.base.view.OxErrorDialogView
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.mail.detail.selection.MailSelectionComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailComponent
import so.rework.app.ui.screens.mail.detail.threads.ThreadDetailView
import so.rework.app.ui.screens.mail.list.MailListComponent
import so.rework.app.ui.screens.mail.list.MailListView
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.windowSize

@Composable
fun MailPaneView(component: MailPaneComponent) {

    val folderDrawerSlot by component.drawerSlot.subscribeAsState()
    val childStack by component.children.subscribeAsState()

    val windowSizeClass = LocalWindowSizeClass.current

    // The side folder drawer starts open and the popup folder menu starts closed; both states are
    // shared by the top bar, the content and the folder menu effect.
    val isFolderMenuState = remember { mutableStateOf(DrawerValue.Open) }
    val isFolderPopupMenuState = remember { mutableStateOf(DrawerValue.Closed) }
    val snackbarHostState = remember { OxSnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val progress = component.progressDialog.collectAsState().value
    val visibleToolbar = remember { mutableStateOf(true) }
    // The requester is remembered so the same instance survives recomposition and the content
    // always receives the one it was first given.
    val focusRequester = remember { mutableStateOf(FocusRequester()) }

    // The dialog exists only while the state is Loading, and cancelling it is left to the
    // component.
    if (progress is ProgressDialogState.Loading) {
        OxProgressDialog(
            progress.title,
            progress.subTitle,
            onCancel = { component.onCancel() }
        )
    }

    OxErrorDialogView(component)
    component.ToastEffect(coroutineScope, snackbarHostState)
    // The last toast shown here; a toast shown before the pane was opened again is not shown again.
    val shownToast = remember { mutableStateOf<ToastBarState?>(null) }
    component.toastBarState.collectAsEffect { shownToast.value = it }

    // Nothing happens unless a snackbar is showing and a toast was shown since the pane opened.
    component.clearToastState.collectAsEffect { type ->

        val snackbar = snackbarHostState.currentSnackbarData ?: return@collectAsEffect
        // A null here means no toast has been collected since this composition began, so a clear
        // request has nothing to compare against.
        val lastToast = shownToast.value ?: return@collectAsEffect

        when (type) {
            // Undo clearing dismisses the current snackbar only when the last toast carried an
            // Undo action; a toast with any other action, or none, stays visible.
            ClearToastType.Undo -> {
                when (lastToast.toastAction?.actionType) {
                    ToastActionType.Undo -> {
                        snackbar.dismiss()
                    }

                    else -> {}
                }
            }

            ClearToastType.All -> {
                // A toast with no action returns early and keeps showing. Any of the four listed
                // action types is dismissed, so ClearToastType.All with a CustomAction toast
                // dismisses it, while the same request for a plain message toast does nothing.
                when (lastToast.toastAction?.actionType ?: return@collectAsEffect) {
                    ToastActionType.Undo -> snackbar.dismiss()
                    ToastActionType.CustomAction -> snackbar.dismiss()
                    ToastActionType.JunkSetting -> snackbar.dismiss()
                    ToastActionType.ArchiveSetting -> snackbar.dismiss()
                }
            }
        }
    }

    UserActionDialogView(component)

    // Key-down events land in this state, and the effect below turns each change into a shortcut
    // call.
    val lastKeyEvent = remember { mutableStateOf<KeyEvent?>(null) }
    val shortcutJob = remember { mutableStateOf<Job?>(null) }
    LaunchedEffect(Unit) {
        snapshotFlow { lastKeyEvent.value }
            .collectLatest { keyEvent ->
                shortcutJob.value?.cancel()
                // The job is launched in the effect's scope, not inside the collectLatest block,
                // so collectLatest would not stop it. Cancelling the previous job by hand means
                // only the handler for the newest key press keeps running.
                shortcutJob.value = launch {
                    component.onShortcutKeyEvent(keyEvent)
                }
            }
    }

    DragContainer(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    lastKeyEvent.value = keyEvent
                }

                // if true, preview prevent to consume key event
                component.isPreventConsumeKeyEvent(keyEvent)
            }
    ) {

        // Content
        Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
            mailPaneTopBar(
                windowSizeClass = windowSizeClass,
                isFolderPopupMenuState = isFolderPopupMenuState,
                isFolderMenuState = isFolderMenuState,
                childStack = childStack,
                visibleToolbar = visibleToolbar,
                component = component
            )
        }, snackbarHost = {
            mailPaneSnackbarHost(snackbarHostState = snackbarHostState)
        }) { contentPadding ->
            mailPaneContent(
                windowSizeClass = windowSizeClass,
                isFolderPopupMenuState = isFolderPopupMenuState,
                isFolderMenuState = isFolderMenuState,
                folderDrawerSlot = folderDrawerSlot,
                focusRequester = focusRequester,
                component = component,
                childStack = childStack,
                contentPadding = contentPadding
            )
        }
        // Restarts whenever the popup folder menu opens or closes, letting the helper adjust
        // toolbar visibility to match.
        LaunchedEffect(isFolderPopupMenuState.value) {
            mailPaneFolderMenuEffect(
                isFolderPopupMenuState = isFolderPopupMenuState,
                visibleToolbar = visibleToolbar
            )
        }
    }
}

@Composable
fun MailListAndDetail(
    component: MailPaneComponent,
    readingPane: ReadingPane,
    listChild: Child.Created<*, MailListComponent>?,
    detailChild: Child.Created<*, ThreadDetailComponent>?
) {
    // Without a list child, or before its flow is collected, the selection view is treated as
    // hidden.
    val showMailSelectionView = listChild?.instance?.showMultiSelectionComponentView?.collectAsState()?.value ?: false
    val multiSelectionComponent = listChild?.instance?.multiSelectionComponent

    when (readingPane) {
        // Without a split, the detail view replaces the list whenever a detail child exists. With
        // neither child, MailListView is still drawn with a null component.
        ReadingPane.NoSplit -> {
            if (detailChild != null) {
                ThreadDetailView(component = detailChild.instance)
            } else {
                if (listChild != null) {
                    MailListView(component = listChild.instance)
                } else {
                    MailListView(null)
                }
            }
        }
        ReadingPane.Right -> {
            // The horizontal split starts at the position the component provides and so can come
            // back where the user left it.
            val state = rememberSplitPaneState(component.initialPositionPercentage)


            // Dragging changes the percentage on every frame. Throttling to 150 ms with a trailing
            // emission stores a value at most once per window and still delivers the final resting
            // position. Keying on state restarts the collection if a new split state is
            // remembered.
            LaunchedEffect(state) {
                snapshotFlow { state.positionPercentage }
                    .throttleTime(150L, ThrottleConfiguration.TRAILING)
                    .collect { newWeight ->
                        component.updateHorizontalPaneWeight(newWeight)
                    }
            }

            HorizontalSplitPane(
                modifier = Modifier.background(RendaVanTheme.colorScheme.mainContainerBackground),
                splitPaneState = state,
            ) {
                // The list side cannot be dragged below the theme's minimum list width.
                first(
                    minSize = RendaVanTheme.windowSize.mailSplitHorizontalListMinWidth,
                    content = {
                        horizontalListPane(listChild)
                    }
                )

                splitter {
                    horizontalSplitter()
                }

                // The detail side likewise keeps the theme's minimum detail width, and the
                // selection view flag and component are passed through for it.
                second(
                    minSize = RendaVanTheme.windowSize.mailSplitHorizontalDetailMinWidth,
                ) {
                    horizontalDetailPane(
                        detailChild = detailChild,
                        multiSelectionComponent = multiSelectionComponent,
                        showMailSelectionView = showMailSelectionView
                    )
                }
            }
        }

        ReadingPane.Bottom -> {

            // The bottom layout always opens at an even split, and its position is not sent back
            // to the component, unlike the Right layout.
            val state = rememberSplitPaneState(0.5f)

            VerticalSplitPane(
                modifier = Modifier.background(RendaVanTheme.colorScheme.mainContainerBackground),
                splitPaneState = state,
            ) {
                first(
                    minSize = RendaVanTheme.windowSize.mailSplitVerticalListMinHeight,
                    content = {
                        verticalListPane(listChild)
                    }
                )

                splitter {
                    verticalSplitter()
                }

                // Both vertical panes are limited to the theme's minimum heights, mirroring the
                // horizontal case.
                second(
                    minSize = RendaVanTheme.windowSize.mailSplitVerticalDetailMinHeight,
                ) {
                    verticalDetailPane(
                        detailChild = detailChild,
                        multiSelectionComponent = multiSelectionComponent,
                        showMailSelectionView = showMailSelectionView
                    )
                }
            }
        }
    }

}

// When the selected details key changes, the saved state of the previously selected key is
// removed from the `SaveableStateHolder`.
@Composable
private fun SaveableStateHolder.OldDetailsKeyRemoved(selectedDetailsKey: Any?) {
    // Hold on to the previous key, so that it can be removed from the `SaveableStateHolder`.
    val oldKey = remember { mutableStateOf(selectedDetailsKey) }
    // The previous key is read before the state is overwritten, because after the write only the
    // new key remains.
    val lastDetailsKey = oldKey.value
    if (selectedDetailsKey != oldKey.value) {
        oldKey.value = selectedDetailsKey

        // A null previous key means nothing was selected before, so there is no saved state to
        // drop.
        if (lastDetailsKey != null) {
            // Keying the effect on the old key runs removeState once, after the composition is
            // applied, for each replaced key. For example, going from key A to key B stores B and
            // removes the state saved under A; the empty onDispose means nothing is undone when
            // the effect leaves the composition.
            DisposableEffect(lastDetailsKey) {
                removeState(lastDetailsKey)
                onDispose { }
            }
        }
    }
}
