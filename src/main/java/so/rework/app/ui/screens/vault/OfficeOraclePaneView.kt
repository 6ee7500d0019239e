/*
 * Renders a question pane: a compose card with a text field and a send or stop button sits above a
 * message list, all driven by the component's query and isRunning flows. Typed text lives in a
 * local buffer that is rebuilt whenever query emits a new string, and sending passes that text to
 * askQuestion. While isRunning is true the field is disabled, the card turns grey, a stop button
 * calling stopQuestion replaces send, and a thin shimmering bar shows along the card's bottom
 * edge. A user-action dialog is composed alongside, and the field takes focus once on first
 * composition.
 */
package so.rework.app.ui.screens.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.enter_your_message_here

import so.rework.app.extension.summaryShimmer
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.snackbar.OxSnackbar
import so.rework.app.ui.components.snackbar.OxSnackbarHost
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.vault.component.VaultComposeTextField
import so.rework.app.ui.screens.vault.component.VaultMessageListView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Stateless toward its caller: all lasting state comes from the component's flows, and everything
 * else is remembered locally for this composition.
 */
@Composable
fun OfficeOraclePaneView(
    component: OfficeOraclePaneComponent,
) {

    // The effect at the end of the function maps this value onto showToolbar: Open hides it and
    // Closed shows it.
    var drawerValue by remember { mutableStateOf(DrawerValue.Closed) }
    // Remembered so the same host state survives recomposition; the Scaffold's snackbar host below
    // reads from it.
    val scaffoldState = remember { OxSnackbarHostState() }
    var showToolbar by remember { mutableStateOf(true) }

    // Each new emission of query recomposes the pane and, through the key below, resets the edit
    // buffer.
    val queryStr by component.query.collectAsState()
    val focusRequester = remember { FocusRequester() }
    // Keyed on queryStr, so local edits persist while typing but are replaced when query emits a
    // different string; the cursor is placed at the end, e.g. query "abc" gives selection
    // TextRange(3).
    var composeText by remember(queryStr) {
        mutableStateOf(TextFieldValue(queryStr, TextRange(queryStr.length)))
    }
    // Remembered here and passed to the message list so its scroll position survives recomposition
    // of this pane.
    val scrollState = rememberLazyListState()

    // One flag drives four things below: the field's enabled state, the card background, the
    // send/stop button swap and the progress bar.
    val isRunning by component.isRunning.collectAsState()

    // Composed outside the Scaffold and bound to the same component, so it can appear over the
    // whole pane.
    UserActionDialogView(component)

    // The padding the Scaffold supplies is applied to the inner Box, not to the outer Column.
    Scaffold(
        snackbarHost = { OxSnackbarHost(scaffoldState) { snackbarData -> OxSnackbar(snackbarData) } },
    ) { paddingValues: PaddingValues ->



        Column(modifier = Modifier.background(color = RendaVanTheme.colorScheme.mainContainerBackground).padding(top = 16.dp, end = 8.dp, bottom = 8.dp)) {

            // The clip comes after background in the chain, so it shapes the children drawn inside
            // the Box rather than this background; only the top-start and bottom-end corners are
            // rounded.
            Box(modifier = Modifier.fillMaxSize()
                .padding(paddingValues)
                .background(RendaVanTheme.colorScheme.mainContainerBackground)
                .clip(
                    shape = RoundedCornerShape(
                    topStart = 8.dp,
                    topEnd = 0.dp,
                    bottomEnd = 8.dp,
                    bottomStart = 0.dp
                )
                )){
                // The 4dp gap separates the compose card from the message list beneath it.
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {

                    // A Box lets the progress bar be drawn over the bottom edge of the compose
                    // card instead of taking its own row.
                    Box{
                        // Border and background use the same 8dp shape so they line up; while a
                        // question runs, the background switches to a fixed grey.
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .border(1.dp, RendaVanTheme.colorScheme.mainContainerOutline, RoundedCornerShape(8.dp))
                                .background(if (isRunning) Color(0xFFDDDDDD) else RendaVanTheme.colorScheme.mainContentsBackground, shape = RoundedCornerShape(8.dp))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {

                            // Main compose field row
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // weight(1f) gives the field all row width not taken by the 32dp
                                // button. The onSent handler ignores submits while running or when
                                // the text is blank, so whitespace such as "  " is never sent.
                                // onPreviewKeyEvent returning false leaves every key event to the
                                // field's normal handling.
                                VaultComposeTextField(
                                    modifier = Modifier.focusRequester(focusRequester).weight(1f),
                                    isEnabled = !isRunning,
                                    onValueChange = {
                                        composeText = it
                                    },
                                    textFieldValue = composeText,
                                    placeholder = stringResource(Res.string.enter_your_message_here),
                                    onPreviewKeyEvent = { false },
                                    onFocused = { },
                                    onSent = {

                                        if (isRunning) return@VaultComposeTextField

                                        val questionText = composeText.text

                                        if( questionText.isBlank() ) return@VaultComposeTextField

                                        component.askQuestion(questionText)
                                    }
                                )

                                // Only one button is shown at a time: stop while running, send
                                // otherwise.
                                if (isRunning) {
                                    // No enabled argument is passed, so stop can be pressed for as
                                    // long as a question runs.
                                    OxIconButton(
                                        onClick = { component.stopQuestion() },
                                        modifier = Modifier.size(32.dp),
                                        colors = IconButtonDefaults.iconButtonColors(
                                            contentColor = RendaVanTheme.colorScheme.primaryText,
                                            disabledContentColor = Color(0xFFD1D5DB),
                                        ),
                                        content = {
                                            Icon(
                                                painter = painterResource("icon/stop_circle_24dp.svg"),
                                                contentDescription = "Stop",
                                                modifier = Modifier.size(20.dp)
                                            )
                                        },
                                    )
                                } else {
                                    // Enabled only when the text is not blank, and onClick repeats
                                    // the blank check. Unlike onSent, it has no isRunning guard,
                                    // because this branch is composed only when isRunning is
                                    // false.
                                    OxIconButton(
                                        onClick = {

                                            val questionText = composeText.text

                                            if( questionText.isBlank() ) return@OxIconButton

                                            component.askQuestion(questionText)
                                        },
                                        enabled = composeText.text.isNotBlank(),
                                        modifier = Modifier.size(32.dp),
                                        colors = IconButtonDefaults.iconButtonColors().copy(
                                            contentColor = RendaVanTheme.colorScheme.primaryText,
                                            disabledContentColor = Color(0xFFD1D5DB),
                                        ),
                                        content = {
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.Send,
                                                contentDescription = "Send",
                                                modifier = Modifier.size(16.dp)
                                            )
                                        }
                                    )
                                }

                            }
                        }
                        // The bar is 2dp tall, anchored to the bottom centre of the card, inset
                        // 10dp at the sides and 4dp from the bottom, with summaryShimmer applied
                        // to this outer Box.
                        if (isRunning) {
                            Box(
                                modifier = Modifier
                                    .summaryShimmer()
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(
                                        start = 10.dp,
                                        end = 10.dp,
                                        bottom = 4.dp
                                    )
                                    .height(2.dp),
                            ) {
                                // A solid line filling the shimmer box, so the effect is drawn
                                // over a visible coloured stroke.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(2.dp)
                                        .background(Color(0xFF007AFF))
                                )
                            }
                        }
                    }

                    // The message list gets the component directly and the remembered scroll
                    // state, and fills the space below the card.
                    VaultMessageListView(component, Modifier, scrollState)
                }

            }
        }

    }

    // Restarts whenever drawerValue changes and copies it into showToolbar.
    LaunchedEffect(drawerValue) {
        when (drawerValue) {
            DrawerValue.Open -> {
                showToolbar = false
            }
            DrawerValue.Closed -> {
                showToolbar = true
            }
        }
    }

    // Keyed on Unit, so it runs once when the pane enters composition. Effects run after
    // composition, so the focusRequester modifier is already attached to the field when focus is
    // requested.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
