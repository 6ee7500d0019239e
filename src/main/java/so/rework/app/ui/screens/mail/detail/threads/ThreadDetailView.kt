/*
 * Renders the detail screen for one mail thread by reading state flows from a
 * ThreadDetailComponent and its webComponent and turning them into a Scaffold. The Scaffold holds
 * an optional toolbar, the embedded browser with a context menu, a loading overlay and a find bar,
 * plus progress, error and child dialogs around it. Data flows one way: collected state drives
 * what is drawn, and every user action calls back into the component or webComponent. Saving is a
 * round trip: webComponent emits a save target, the file saver picker opens, and the chosen file
 * goes back to webComponent.saveAs. One FocusRequester on the Scaffold and the shared focus
 * observer tie keyboard focus across the view.
 */
package so.rework.app.ui.screens.mail.detail.threads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_store
import app.rendavan.desktop.desktop.generated.resources.arrow_down
import app.rendavan.desktop.desktop.generated.resources.arrow_left
import app.rendavan.desktop.desktop.generated.resources.arrow_up
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.error
import app.rendavan.desktop.desktop.generated.resources.error_open_file
import app.rendavan.desktop.desktop.generated.resources.error_open_message
import app.rendavan.desktop.desktop.generated.resources.fast_backward
import app.rendavan.desktop.desktop.generated.resources.fast_forward
import app.rendavan.desktop.desktop.generated.resources.microsoft_store
import app.rendavan.desktop.desktop.generated.resources.ok
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.model.ReadingPane
import com.teamdev.jxbrowser.search.FindResult
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.collectAsEffect
import so.rework.app.extension.displayName
import so.rework.app.system.OS
import so.rework.app.system.currentOs
import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.buttons.OxButton
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.contextmenu.OxContextMenu
import so.rework.app.ui.components.dialogs.OxAlertDialog
import so.rework.app.ui.components.dialogs.OxProgressDialog
import so.rework.app.ui.components.edittext.OxTextField
import so.rework.app.ui.components.edittext.toOxTextFieldColors
import so.rework.app.ui.components.rememberOxFileSaverLauncher
import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarHost
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.model.ShowUiProgress
import so.rework.app.ui.model.globalfocus.FocusedId
import so.rework.app.ui.model.globalfocus.LocalFocusObserver
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.calendar.meetingResponse.EditTheResponseComponent
import so.rework.app.ui.screens.calendar.meetingResponse.EditTheResponseDialog
import so.rework.app.ui.screens.calendar.meetingResponse.ProposeNewTimeComponent
import so.rework.app.ui.screens.calendar.meetingResponse.ProposeNewTimeDialog
import so.rework.app.ui.screens.cloudstorage.CloudStorageLoginDialog
import so.rework.app.ui.screens.cloudstorage.CloudStoragePickerComponent
import so.rework.app.ui.screens.cloudstorage.CloudStoragePickerDialog
import so.rework.app.ui.screens.contacts.details.ContactDetailComponent
import so.rework.app.ui.screens.contacts.details.ContactDetailsDialog
import so.rework.app.ui.screens.mail.detail.viewmessage.MessageDetailsDialog
import so.rework.app.ui.screens.mail.detail.viewmessage.MessageDetailsDialogComponent
import so.rework.app.ui.screens.mail.detail.viewmessage.SearchType
import so.rework.app.ui.screens.settings.services.directcloud.CloudStorageLoginComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Snackbars appear only when a snackbarHostState is passed; with the default null the Scaffold
 * gets an empty snackbar host.
 */
@Composable
fun ThreadDetailView(
    component: ThreadDetailComponent,
    snackbarHostState: OxSnackbarHostState? = null,
) {

    // Jobs launched from this scope are cancelled when the view leaves composition, so a pending
    // save or picker launch does not outlive the screen.
    val coroutineScope = rememberCoroutineScope()
    // The picker result is handled here: a null file stops without calling saveAs.
    val saveAsPicker = rememberOxFileSaverLauncher { file ->
        if (file == null) return@rememberOxFileSaverLauncher
        coroutineScope.launch {
            // saveAs reports success as a Boolean. The toast is shown only on true, and a false
            // result shows nothing from this view.
            if (component.webComponent.saveAs(file)) {
                SaveAsToastNotifier(file).run()
            }
        }
    }

    // Each of these reads subscribes to its flow, so any new value recomposes this function and
    // the parts of the layout that read it.
    val findResult by component.findResult.collectAsState()
    val searchType = component.searchType.collectAsState().value
    val searchKeyword by component.searchKeyword.collectAsState()
    val showProgress by component.showProgress.collectAsState()
    val selectFromSearch by component.selectFromSearch.collectAsState()
    val folder = component.folder
    val readingPane = component.readingPane.collectAsState().value
    val isNextMessageEnabled = component.isNextMessageEnabled.collectAsState().value
    val isPreviousMessageEnabled = component.isPreviousMessageEnabled.collectAsState().value

    // Remembered so the same requester survives recomposition; it is attached to the Scaffold and
    // used by the readingPane effect below.
    val focusRequester = remember { FocusRequester() }
    // The dialog slot's child, when present, picks which of the dialogs at the end of this
    // function is shown.
    val dialogState by component.dialog.subscribeAsState()
    val threadMessageState by component.webComponent.threadMessageState.collectAsState()
    val loadingState by component.webComponent.loadingState.collectAsState()
    val errorOpenFile by component.webComponent.errorOpenFile.collectAsState()
    val selectionWebItem by component.webComponent.selectionWebItem.collectAsState()
    val pressedWebView by component.webComponent.pressedWebView.collectAsState()

    UserActionDialogView(component)

    // Each non-null value emitted by saveAsFile opens the save picker with that value, and null
    // emissions are ignored; the picked file comes back through the launcher callback above.
    component.webComponent.saveAsFile.collectAsEffect { value ->
        value?.let {
            coroutineScope.launch {
                saveAsPicker.launch(it)
            }
        }
    }

    // Any state other than Hide shows a blocking progress dialog that the user cannot cancel. Its
    // text is null when the state carries no string resource.
    if (showProgress != ShowUiProgress.Hide) {
        val text = showProgress.string?.let {
            stringResource(it)
        }

        OxProgressDialog(
            text = text,
            cancelable = false,
            onCancel = {}
        )
    }

    // Focus goes back to the Scaffold each time the reading pane layout changes (the find keys
    // reach the component through the window). This is skipped while selectFromSearch is true, so
    // the current focus is left where it is.
    LaunchedEffect(readingPane) {
        if (!selectFromSearch) {
            focusRequester.requestFocus()
        }
    }

    val focusObserver = LocalFocusObserver.current


    if (errorOpenFile != null) {
        // The store name is put into the error message, for example the Microsoft Store string on
        // Windows and the App Store string on macOS. Any other OS gets an empty string in that
        // slot.
        val storeName = when (currentOs) {
            OS.WINDOWS -> {
                stringResource(Res.string.microsoft_store)
            }

            OS.MAC -> {
                stringResource(Res.string.app_store)
            }

            else -> {
                ""
            }
        }

        // Both confirm and cancel clear the error, which is the only way to dismiss this dialog.
        // While errorOpenFile stays non-null it is recomposed every time. A missing file name
        // falls back to an empty string in the message.
        OxAlertDialog(
            icon = Res.drawable.error,
            iconContentColor = RendaVanTheme.colorScheme.dialogErrorIconTint,
            title = stringResource(Res.string.error_open_file),
            text = stringResource(Res.string.error_open_message, errorOpenFile?.name ?: "", storeName),
            confirmText = stringResource(Res.string.ok),
            onConfirmRequest = {
                component.webComponent.clearErrorOpenFile()
            },
            onDismissRequest = {
                component.webComponent.clearErrorOpenFile()
            }
        )
    }

    val mainContainerBackground = RendaVanTheme.colorScheme.mainContainerBackground
    // The focusRequester on the Scaffold is what the readingPane effect above asks to focus, so
    // focus falls back to the whole detail view rather than to a child.
    Scaffold(
        modifier = Modifier
            .focusRequester(focusRequester),
        topBar = {
            if (readingPane == ReadingPane.NoSplit) {
                // The toolbar is drawn only in the NoSplit reading pane, where the detail fills
                // the screen and needs its own back, previous and next controls. In split layouts
                // the top bar slot is empty.
                Column(
                    modifier = Modifier.padding(bottom = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The folder name falls back in order: the display name string resource, then
                    // the folder's own name, then an empty string when both are null.
                    MailDetailToolbarView(
                        folderName = folder.displayName?.let { stringResource(it) }
                            ?: folder?.name ?: "",
                        enableNext = isNextMessageEnabled,
                        enablePrevious = isPreviousMessageEnabled,
                        onNext = {
                            component.nextPage()
                        },
                        onPrevious = {
                            component.previousPage()
                        },
                        onBack = {
                            component.backToList()
                        }
                    )
                }
            }

        },
        snackbarHost = {
            snackbarHostState?.let {
                // Each snackbar is rendered with OxSnackbar inside the host the caller supplied.
                OxSnackbarHost(it) { snackbarData ->
                    OxSnackbar(snackbarData)
                }
            }
        },
        containerColor = mainContainerBackground,
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                val interactionSource = remember { MutableInteractionSource() }
                val focusManager = LocalFocusManager.current
                // This runs each time pressedWebView changes but acts only when it becomes true,
                // clearing Compose focus so a focused text field such as the find box lets go when
                // the browser is pressed.
                LaunchedEffect(pressedWebView) {
                    if (pressedWebView) {
                        focusManager.clearFocus()
                    }
                }

                // Children of this Box are stacked in order: browser first, then the loading
                // overlay, then the find bar, so later ones are drawn on top.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .hoverable(interactionSource)
                ) {
                    // The browser is drawn only while the component has one and it is not closed.
                    // Otherwise this area shows only the overlays.
                    component.browser?.let { browser ->
                        if (!browser.isClosed) {
                            OxContextMenu(
                                Modifier,
                                {
                                    // The menu items are built by webComponent from the browser,
                                    // the current web selection and this view's coroutine scope.
                                    // They are built through a lambda, so the call happens when
                                    // the menu asks for its items.
                                    component.webComponent.contextMenuItems(browser, selectionWebItem, coroutineScope)
                                },
                            ) {
                                // ThreadBrowserView returns a composable, which is invoked at once
                                // here. It gets the focus observer and its own collected
                                // pressedWebView state.
                                ThreadBrowserView(browser, focusObserver, component, component.webComponent.pressedWebView.collectAsState())()
                            }
                        }
                    }

                    // While loadingState is true, LoadingView on the container background is drawn
                    // above the browser.
                    if (loadingState) {
                        Box(
                            modifier = Modifier
                                .background(RendaVanTheme.colorScheme.mainContainerBackground)
                        ) {
                            LoadingView()
                        }
                    }

                    // The find bar exists only while a search type is set. When searchType returns
                    // to None it leaves composition, so its remembered text and focus effect start
                    // fresh the next time it opens.
                    if (searchType != SearchType.None) {
                        findResultGlobalView(
                            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                            searchText = searchKeyword,
                            searchType = searchType,
                            findResult = findResult,
                            findText = component::findText,
                            onPrevious = { component.findText(it, false) },
                            onNext = { component.findText(it, true) },
                            onFinishFind = component::finishFind,
                        )
                    }
                }
            }
        }

    }

    // The view has only one dialog view at a time.
    dialogState.child?.instance?.also { dialogComponent ->
        when (dialogComponent) {
            is CloudStoragePickerComponent -> {
                // One child dialog is shown per dialog state, and each branch passes the child its
                // matching component; an unknown child type draws nothing.
                CloudStoragePickerDialog(component = dialogComponent)
            }

            is CloudStorageLoginComponent -> {
                CloudStorageLoginDialog(component = dialogComponent)
            }

            is ContactDetailComponent -> {
                ContactDetailsDialog(component = dialogComponent)
            }

            is MessageDetailsDialogComponent -> {
                MessageDetailsDialog(component = dialogComponent)
            }

            is EditTheResponseComponent -> {
                EditTheResponseDialog(component = dialogComponent)
            }

            is ProposeNewTimeComponent -> {
                ProposeNewTimeDialog(component = dialogComponent)
            }

            else -> {
                // Do nothing
            }
        }
    }
}

/**
 * Floating find bar: it keeps its own copy of the query, runs a search on each edit, shows the
 * match counter and offers previous, next and close actions. findText takes the query and a
 * Boolean that is false for typing and previous and true for next.
 */
@Composable
private fun findResultGlobalView(
    modifier: Modifier = Modifier,
    searchText: String,
    searchType: SearchType,
    findResult: FindResult?,
    findText: (String, Boolean) -> Unit,
    onPrevious: (String) -> Unit,
    onNext: (String) -> Unit,
    onFinishFind: () -> Unit,
) {
    val focusObserver = LocalFocusObserver.current
    // The field's text is seeded from searchText only when this bar enters composition. Later
    // changes to searchText from the component do not overwrite what the user typed.
    val searchWord = remember { mutableStateOf(searchText) }
    val inputWordFocus = remember { FocusRequester() }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = RendaVanTheme.colorScheme.dialogBackground,
        tonalElevation = 8.dp,
        shadowElevation = 8.dp,
    ) {
        // IntrinsicSize.Min fixes the row height to its tallest child's minimum, which lets the
        // VerticalDivider's fillMaxHeight match the row instead of stretching. The minimum size
        // keeps the bar at least 190 by 40 dp when it is empty.
        Row(
            modifier = Modifier
                .background(RendaVanTheme.colorScheme.dialogBackground, RoundedCornerShape(8.dp))
                .defaultMinSize(minWidth = 190.dp, minHeight = 40.dp)
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.width(16.dp))
            // Every edit both stores the new text and calls findText with false, so typing
            // searches with the same flag as the previous button. Key events go to
            // FindResultKeyHandler first, and the field handles only the ones it does not consume.
            OxTextField(
                value = searchWord.value,
                onValueChange = {
                    searchWord.value = it
                    findText(it, false)
                },
                modifier = Modifier
                    .focusRequester(inputWordFocus)
                    .onFocusChanged { focus ->
                        if (focus.isFocused) {
                            // The global focus observer is told when the find field gains or loses
                            // focus under the SearchDetailBar id. With no observer provided, both
                            // calls do nothing.
                            focusObserver?.onFocusGained(FocusedId.SearchDetailBar)
                        } else {
                            focusObserver?.onFocusLost(FocusedId.SearchDetailBar)
                        }
                    }
                    .onPreviewKeyEvent(FindResultKeyHandler(findText, searchWord)::invoke),
                singleLine = true,
                colors = TextFieldDefaults.toOxTextFieldColors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
                contentPadding = PaddingValues(0.dp)
            )

            // Keyed on Unit, this runs once when the bar appears. The field takes focus only for
            // OnlyDetail searches, so other search types leave focus where it was.
            LaunchedEffect(Unit) {
                if (searchType == SearchType.OnlyDetail) {
                    inputWordFocus.requestFocus()
                }
            }

            // The counter is hidden only for an OnlyDetail search with an empty field; any other
            // search type always shows it.
            if (searchType != SearchType.OnlyDetail || searchWord.value.isNotEmpty()) {
                // Each missing value shows as 0: a null findResult reads 0/0, and a result whose
                // selected match is 2 of 5 matches reads 2/5.
                Text(
                    text = "${findResult?.selectedMatch() ?: "0"}/${findResult?.numberOfMatches() ?: "0"}",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = RendaVanTheme.typography.labelMedium
                )
            }

            VerticalDivider(
                modifier = Modifier
                    .fillMaxHeight(),
                color = RendaVanTheme.colorScheme.toolbarDivider
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The arrow buttons follow the counter's rule. For example, OnlyDetail with an empty
            // field hides them, and typing one letter shows them.
            val showSearchIndexAction =
                searchType != SearchType.OnlyDetail || searchWord.value.isNotEmpty()
            // Previous sends the current field text with the false flag, the same call typing
            // makes.
            OxIconButton(
                onClick = {
                    onPrevious(searchWord.value)
                },
                modifier = Modifier.size(24.dp),
                isVisible = showSearchIndexAction,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = RendaVanTheme.colorScheme.searchBarIconTint,
                    disabledContentColor = RendaVanTheme.colorScheme.searchBarIconTint.copy(alpha = 0.2f),
                )
            ) {
                Icon(
                    painter = painterResource(Res.drawable.arrow_up),
                    contentDescription = null,
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            // Next is the only action here that calls findText with true.
            OxIconButton(
                onClick = {
                    onNext(searchWord.value)
                },
                modifier = Modifier.size(24.dp),
                isVisible = showSearchIndexAction,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = RendaVanTheme.colorScheme.searchBarIconTint,
                    disabledContentColor = RendaVanTheme.colorScheme.searchBarIconTint.copy(alpha = 0.2f),
                )
            ) {
                Icon(
                    painter = painterResource(Res.drawable.arrow_down),
                    contentDescription = null,
                )
            }

            Spacer(modifier = Modifier.width(16.dp))
            // Close is always shown and hands the bar's end to the component's finishFind. The bar
            // does not clear its own text, since it leaves composition when the search type is
            // reset.
            OxIconButton(
                onClick = onFinishFind,
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.close),
                    contentDescription = null,
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
    }
}

/**
 * Draws the full-width toolbar used in the NoSplit layout: a back button labelled with the folder
 * name on the left, and previous and next buttons pushed to the right end.
 */
@Composable
private fun MailDetailToolbarView(
    folderName: String,
    onBack: () -> Unit,
    enablePrevious: Boolean,
    onPrevious: () -> Unit,
    enableNext: Boolean,
    onNext: () -> Unit,
) {
    // The border, clip and background span the whole 48 dp row, and the padding comes last so only
    // the buttons are inset by 16 dp from the rounded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .border(
                width = 1.dp,
                color = RendaVanTheme.colorScheme.mainContainerOutline,
                shape = RoundedCornerShape(8.dp)
            )
            .clip(RoundedCornerShape(8.dp))
            .background(
                color = RendaVanTheme.colorScheme.mainContentsBackground
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // left content
        OxButton(
            onClick = onBack,
            modifier = Modifier.height(32.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                contentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent,
                disabledContainerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                disabledContentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent.copy(alpha = 0.2f),
            ),
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    painter = painterResource(Res.drawable.arrow_left),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = folderName,
                    style = RendaVanTheme.typography.titleMedium
                )
            }
        }
        // The weighted spacer takes all the remaining width, which pins the previous and next
        // buttons to the right however long the folder name is.
        Spacer(modifier = Modifier.weight(1f))
        // When disabled, the button keeps its normal background and only its icon fades to 20
        // percent alpha, so it stays in place but looks inactive.
        OxButton(
            onClick = onPrevious,
            modifier = Modifier.size(32.dp),
            enabled = enablePrevious,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                contentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent,
                disabledContainerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                disabledContentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent.copy(alpha = 0.2f),
            ),
            contentPadding = PaddingValues(4.dp),
        ) {
            Icon(
                painter = painterResource(Res.drawable.fast_backward),
                contentDescription = "Previous",
                modifier = Modifier.size(24.dp),
            )
        }

        OxButton(
            onClick = onNext,
            modifier = Modifier.size(32.dp),
            enabled = enableNext,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                contentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent,
                disabledContainerColor = RendaVanTheme.colorScheme.mainContentsBackground,
                disabledContentColor = RendaVanTheme.colorScheme.iconButtonWithMenuContent.copy(alpha = 0.2f),
            ),
            contentPadding = PaddingValues(4.dp),
        ) {
            Icon(
                painter = painterResource(Res.drawable.fast_forward),
                contentDescription = "Next",
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
