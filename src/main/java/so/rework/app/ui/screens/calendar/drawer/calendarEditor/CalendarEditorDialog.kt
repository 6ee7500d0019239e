/*
 * Draws the desktop dialog for editing one calendar: a fixed-size window with a name and color
 * header, a list of the people it is shared with, and a bottom bar to remove, discard, save or
 * close. All state comes from CalendarEditorComponent. The top view collects its flows and passes
 * plain values and method references down to private child views, so the children keep no editing
 * state of their own beyond a per-row menu flag. Edits travel back up only through those
 * callbacks, and the component's updated flows then recompose the view. A dialog slot on the
 * component can layer a contact picker over the editor.
 */
package so.rework.app.ui.screens.calendar.drawer.calendarEditor

import androidx.compose.animation.AnimatedVisibility
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberDialogState
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.rework.foundation.service.calcarddav.job.InviteAccessLevel
import com.rework.foundation.service.calcarddav.job.InviteStatus
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.accepted
import app.rendavan.desktop.desktop.generated.resources.add_24
import app.rendavan.desktop.desktop.generated.resources.calendar
import app.rendavan.desktop.desktop.generated.resources.check_24
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.declined
import app.rendavan.desktop.desktop.generated.resources.discard
import app.rendavan.desktop.desktop.generated.resources.ic_status_accepted
import app.rendavan.desktop.desktop.generated.resources.ic_status_declined
import app.rendavan.desktop.desktop.generated.resources.ic_status_not_responding
import app.rendavan.desktop.desktop.generated.resources.more_vertical_24
import app.rendavan.desktop.desktop.generated.resources.no_shared_user
import app.rendavan.desktop.desktop.generated.resources.not_responding
import app.rendavan.desktop.desktop.generated.resources.owner
import app.rendavan.desktop.desktop.generated.resources.remove_button
import app.rendavan.desktop.desktop.generated.resources.save
import app.rendavan.desktop.desktop.generated.resources.share
import app.rendavan.desktop.desktop.generated.resources.shared_by_you
import app.rendavan.desktop.desktop.generated.resources.shared_with_you
import app.rendavan.desktop.desktop.generated.resources.stop_sharing
import app.rendavan.desktop.desktop.generated.resources.viewOnly
import app.rendavan.desktop.desktop.generated.resources.view_and_respond
import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.dropdowns.OxDropdownMenuSeparatorItem
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.contacts.details.tabs.email.EmptyView
import so.rework.app.ui.screens.contacts.picker.ContactPickerDialog
import so.rework.app.ui.screens.contacts.picker.DefaultContactPickerComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.RendaVanThemePreview
import so.rework.app.ui.windows.OxDialogWindow

/**
 * Fixed size of the editor window. Because the window is created with resizable set to false, the
 * layout inside always works within this 480 by 560 dp area.
 */
private val windowSize = DpSize(480.dp, 560.dp)

/**
 * Hosts the editor in its own dialog window. Closing the window from its title bar calls
 * onDismissClicked, the same handler the Discard and Close buttons get, so every way out without
 * saving goes through one path.
 */
@Composable
fun CalendarEditorDialog(component: CalendarEditorComponent) {
    // The dialog state is remembered, so the window keeps its size and position across
    // recompositions.
    val windowState = rememberDialogState(size = windowSize)
    OxDialogWindow(
        state = windowState,
        title = stringResource(Res.string.calendar),
        onCloseRequest = component::onDismissClicked,
        resizable = false,
    ) {
        CalendarEditorView(component)
    }
}

/**
 * Collects every flow the editor needs from the component and wires the child views to its
 * handlers. It holds no state of its own: each value shown is read from the component when it
 * recomposes, and each edit is sent back through a method reference.
 */
@Composable
fun CalendarEditorView(component: CalendarEditorComponent) {
    val calendarName by component.calendarName.collectAsState()
    val calendarColor by component.calendarColor.collectAsState()
    val shareUsers by component.shareUsers.collectAsState()
    // isChanged and isShared are functions on the component whose returned flows are collected
    // here. isChanged decides whether the bar offers Save and Discard or only Close.
    val isChanged by component.isChanged().collectAsState()
    val loadingState by component.loadingState.collectAsState()
    val isShared by component.isShared().collectAsState()
    val owner by component.owner.collectAsState()
    val accessLevel by component.accessLevel.collectAsState()
    // The dialog slot is a Decompose value, not a flow, so it is observed with subscribeAsState.
    val dialog by component.dialog.subscribeAsState()

    Scaffold(
        bottomBar = {
            CalendarEditorBottomAppBar(
                canSave = isChanged,
                onRemove = component::onRemoveCalendar,
                onDiscard = component::onDismissClicked,
                onSave = component::onSave,
                onClose = component::onDismissClicked,
            )
        },
        containerColor = RendaVanTheme.colorScheme.mainContainerBackground,
    ) { innerPadding ->
        BoxWithConstraints(Modifier.padding(innerPadding)) {
            // The header sits on top, then a divider, then the shared list, which fills the
            // remaining height.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CalendarEditorHeaderView(
                    calendarName = calendarName,
                    calendarColor = calendarColor,
                    loadingState = loadingState,
                    onNameChange = component::onNameChange,
                    onColorChange = component::onColorChange,
                )
                Divider()
                // loadingState goes to both the header and the list. While the component is
                // working, the name, color, invite button and list are locked together.
                CalendarEditorSharedListView(
                    isSharedCalendar = isShared,
                    owner = owner,
                    calendarColor = calendarColor,
                    loadingState = loadingState,
                    shareUsers = shareUsers,
                    onShareUserChange = component::onShareUserChange,
                    onStopSharing = component::onStopSharing,
                    onInvite = component::onInvite
                )
            }
        }
    }
    // Composed after the Scaffold, in the same window. It is given the whole component rather than
    // single values.
    UserActionDialogView(
        component = component,
    )

    // The contact picker opens over the editor, inside its window (the editor's window blocks the
    // main window), whenever the dialog slot holds a picker. Any other child type draws nothing here.
    dialog.child
        ?.instance
        ?.let {
            when (it) {
                is DefaultContactPickerComponent -> ContactPickerDialog(it)
            }
        }
}

/**
 * Bottom bar with Remove at the start and the other buttons pushed to the end. canSave switches
 * the end group: true shows Discard and Save, false shows only Close. In CalendarEditorView,
 * onDiscard and onClose are both the dismiss handler, so those two buttons differ only in their
 * label.
 */
@Composable
private fun CalendarEditorBottomAppBar(
    canSave: Boolean,
    onRemove: () -> Unit,
    onDiscard: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    // The Row inside is only 38 dp of the bar's 78 dp, and its children align to the top.
    BottomAppBar(
        modifier = Modifier.height(78.dp),
        containerColor = RendaVanTheme.colorScheme.dialogButtonsBackground,
        tonalElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(38.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Remove is shown whatever canSave is. Both its border and its text use the danger
            // color.
            OxSecondaryButton(
                onClick = onRemove,
                text = stringResource(Res.string.remove_button),
                borderStroke = BorderStroke(1.dp, RendaVanTheme.colorScheme.danger),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = RendaVanTheme.colorScheme.danger
                )
            )
            // The weighted spacer takes all leftover width, which pushes the remaining buttons to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Discard appears and disappears with canSave instead of switching instantly. Inside a
            // Row, AnimatedVisibility by default expands and shrinks horizontally with a fade, so
            // the end group changes width smoothly.
            AnimatedVisibility(
                visible = canSave,
                content = {
                    OxSecondaryButton(
                        onClick = onDiscard,
                        text = stringResource(Res.string.discard),
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            )
            // Only one primary button exists at a time: Save when there are changes, otherwise
            // Close, which dismisses the dialog in the same way as Discard.
            if (canSave) {
                OxPrimaryButton(
                    onClick = onSave,
                    text = stringResource(Res.string.save),
                    enabled = canSave,
                )
            } else {
                OxPrimaryButton(
                    onClick = onClose,
                    text = stringResource(Res.string.close),
                )
            }
        }
    }
}

/**
 * Header row with the name field and the color button. Both are disabled through loadingState, and
 * each edit goes straight to its callback. The shown name and color change only after the
 * component's flows emit the new value.
 */
@Composable
private fun CalendarEditorHeaderView(
    calendarName: String,
    calendarColor: Int,
    loadingState: Boolean = false,
    onNameChange: (String) -> Unit,
    onColorChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .height(40.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1, the field takes all the width the color button leaves. An empty name
        // shows the calendar label as a placeholder.
        OxOutlinedTextField(
            modifier = Modifier.weight(1f),
            value = calendarName,
            onValueChange = onNameChange,
            enabled = !loadingState,
            textStyle = RendaVanTheme.typography.bodyMedium,
            placeholder = {
                Text(stringResource(Res.string.calendar))
            },
        )
        // The color is passed as an Int. This is the same form that Color(calendarColor) turns
        // into a Compose color for the owner label in the list rows.
        CalendarColorPickerButton(
            loadingState,
            calendarColor,
            onColorChange,
        )
    }
}


/**
 * Shared list section: a caption row, then a loading view, an empty message or one row per entry.
 * For a calendar shared with the user, it shows only the owner and no invite button. For the
 * user's own calendar, it lists the share users and offers an invite button.
 */
@Composable
private fun CalendarEditorSharedListView(
    isSharedCalendar: Boolean = false,
    owner: ShareUserInfo? = null,
    calendarColor: Int,
    loadingState: Boolean = false,
    shareUsers: List<ShareUserInfo>?,
    onShareUserChange: (ShareUserInfo) -> Unit,
    onStopSharing: (ShareUserInfo) -> Unit,
    onInvite: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // A shared calendar only lists its owner; an own calendar lists the users it is shared with
    val items = remember(isSharedCalendar, owner, shareUsers) {
        if (isSharedCalendar) {
            owner?.let { listOf(owner) }
        } else {
            shareUsers
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .height(40.dp)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (isSharedCalendar) {
                    stringResource(Res.string.shared_with_you)
                } else {
                    stringResource(Res.string.shared_by_you)
                },
                style = RendaVanTheme.typography.labelMedium,
                color = RendaVanTheme.colorScheme.secondaryText,
                modifier = Modifier.weight(1f, false)
            )
            // Inviting is offered only on the user's own calendars and is blocked while loading.
            // onInvite takes no argument, so choosing whom to invite is left to the component.
            if (!isSharedCalendar) {
                OxIconButton(
                    enabled = !loadingState,
                    onClick = onInvite,
                    content = {
                        Icon(painterResource(Res.drawable.add_24), stringResource(Res.string.share), Modifier.size(24.dp))
                    }
                )
            }
        }
        // Loading takes priority over the list: while it is true, the rows stay hidden even if
        // items holds entries. An empty list, such as an own calendar not yet shared with anyone,
        // shows the no shared user message instead.
        if (loadingState) {
            LoadingView(Modifier)
        } else if (items != null) {
            if (items.isEmpty()) {
                EmptyView(stringResource(Res.string.no_shared_user))
            } else {
                OxScrollableColumn(
                    modifier = Modifier,
                    scrollState = scrollState
                ) {
                    // Each row's access change copies that entry with only accessLevel replaced,
                    // so the component receives the full user record with the new level. For
                    // example, picking view only on a row sends the same user with accessLevel
                    // VIEW.
                    items.forEach { shareUserInfo ->
                        CalendarEditorSharedItemView(
                            shareUser = shareUserInfo,
                            calendarColor = calendarColor,
                            onAccessLevelChange = {
                                onShareUserChange(shareUserInfo.copy(accessLevel = it))
                            },
                            onStopSharing = { onStopSharing(shareUserInfo) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row per person: avatar, name and email, then a status icon with a tooltip and an actions
 * menu. Owner rows skip the status and the menu. The expanded flag is remembered per row, so each
 * row's menu opens and closes on its own.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
private fun CalendarEditorSharedItemView(
    modifier: Modifier = Modifier,
    shareUser: ShareUserInfo,
    calendarColor: Int,
    onAccessLevelChange: (InviteAccessLevel) -> Unit,
    onStopSharing: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var dropDownExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .heightIn(min = 51.dp)
            .padding(start = 16.dp, end = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which turns the square 35 dp box into a
        // circle.
        AvatarImage(
            Modifier
                .size(35.dp)
                .align(Alignment.CenterVertically)
                .clip(RoundedCornerShape(50)),
            shareUser.toPerson(),
            35.dp,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(
                space = 4.dp,
                alignment = Alignment.CenterVertically
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name hides the whole name line, so the row shows only the email. The owner
            // label sits on that name line and disappears with it.
            if (shareUser.name.isNotBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = shareUser.name,
                        style = RendaVanTheme.typography.labelLarge,
                        color = RendaVanTheme.colorScheme.font666666
                    )
                    if (shareUser.isOwner) {
                        // The owner label takes the calendar's own color, converted from its Int
                        // form.
                        Text(
                            text = stringResource(Res.string.owner),
                            style = RendaVanTheme.typography.labelSmall,
                            color = Color(calendarColor),
                        )
                    }
                }
            }
            Text(
                text = shareUser.emailAddress,
                style = RendaVanTheme.typography.labelSmall,
                color = RendaVanTheme.colorScheme.font666666
            )
        }

        // Status maps to three looks. ACCEPTED and DECLINED get their own icons and tooltips; any
        // other status falls through to the not responding icon and text.
        val iconPainter = when (shareUser.status) {
            InviteStatus.ACCEPTED -> painterResource(Res.drawable.ic_status_accepted)
            InviteStatus.DECLINED -> painterResource(Res.drawable.ic_status_declined)
            else -> painterResource(Res.drawable.ic_status_not_responding)
        }
        val toolTipStr = when (shareUser.status) {
            InviteStatus.ACCEPTED -> stringResource(Res.string.accepted)
            InviteStatus.DECLINED -> stringResource(Res.string.declined)
            else -> stringResource(Res.string.not_responding)
        }
        // With Color.Unspecified, Icon applies no tint, so the accepted and declined icons keep
        // their own colors. Only the not responding icon is tinted with the secondary text color.
        val iconColor = when (shareUser.status) {
            InviteStatus.ACCEPTED -> Color.Unspecified
            InviteStatus.DECLINED -> Color.Unspecified
            else -> RendaVanTheme.colorScheme.secondaryText
        }

        // This trailing Row reuses the modifier passed to the item, the same one already applied
        // to the outer Row.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only non-owner rows get status and actions, so an owner cannot be given an access
            // level or removed from here.
            if (!shareUser.isOwner) {
                // rememberTooltipState reads initialIsVisible only when the state is first
                // created. Later changes to hovered do not reset this remembered state.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = {
                        PlainTooltip {
                            Text(toolTipStr)
                        }
                    },
                    state = rememberTooltipState(initialIsVisible = hovered),
                ) {
                    Icon(iconPainter, toolTipStr, Modifier.size(24.dp), iconColor)
                }

                // While this user's change is loading, a spinner replaces the menu button, so no
                // other change can be started from that row.
                if (shareUser.isLoading) {
                    CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(24.dp))
                } else {
                    // The menu opens through the box: its onExpandedChange stores whatever value
                    // it receives, while the button's own onClick is empty.
                    ExposedDropdownMenuBox(
                        expanded = dropDownExpanded.value,
                        onExpandedChange = { dropDownExpanded.value = it },
                    ) {
                        // The test tag carries the email address, so each row's menu button has
                        // its own tag as long as the emails in the list differ.
                        OxIconButton(
                            modifier = Modifier.testTag("share:${shareUser.emailAddress}"),
                            content = {
                                Icon(painterResource(Res.drawable.more_vertical_24), null, Modifier.size(24.dp))
                            },
                            onClick = { },
                        )
                        // Dismissing the menu, such as by clicking outside it, only closes it and
                        // changes nothing.
                        OxDropdownMenu(
                            expanded = dropDownExpanded.value,
                            onDismissRequest = { dropDownExpanded.value = false },
                            modifier = Modifier
                        ) {
                            // Each access item sends its choice and then closes the menu. The
                            // check mark follows shareUser, so it moves only after the component
                            // supplies the updated user.
                            OxDropdownMenuItem(
                                leadingContent = if (shareUser.accessLevel == InviteAccessLevel.VIEW_AND_RESPOND) {
                                    { Icon(painterResource(Res.drawable.check_24), null, modifier = Modifier.size(24.dp)) }
                                } else null,
                                text =  stringResource(Res.string.view_and_respond),
                                onClick = {
                                    onAccessLevelChange(InviteAccessLevel.VIEW_AND_RESPOND)
                                    dropDownExpanded.value = false
                                },
                            )
                            // The check mark is drawn only when the current level is VIEW; the
                            // leading slot is null otherwise.
                            OxDropdownMenuItem(
                                leadingContent = if (shareUser.accessLevel == InviteAccessLevel.VIEW) {
                                    { Icon(painterResource(Res.drawable.check_24), null, modifier = Modifier.size(24.dp)) }
                                } else null,
                                text = stringResource(Res.string.viewOnly),
                                onClick = {
                                    onAccessLevelChange(InviteAccessLevel.VIEW)
                                    dropDownExpanded.value = false
                                }
                            )
                            // A separator keeps Stop sharing apart from the two access levels.
                            OxDropdownMenuSeparatorItem()
                            // Stop sharing has no leading slot and no confirmation step here. It
                            // calls onStopSharing with this row's user and closes the menu.
                            OxDropdownMenuItem(
                                text = stringResource(Res.string.stop_sharing),
                                onClick = {
                                    onStopSharing()
                                    dropDownExpanded.value = false
                                },
                            )
                        }
                    }
                }
            } else {
                // In place of the status and menu controls, owner rows get only a box with 16 dp
                // of end padding.
                Box(Modifier.padding(end = 16.dp))
            }
        }
    }
}


@Preview
@Composable
private fun Preview() = RendaVanThemePreview {
}
