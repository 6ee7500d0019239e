/*
 * Renders the calendar navigation drawer: a month calendar above a scrollable list of accounts,
 * each of which can expand into its calendar folders. All data comes from
 * NavigationCalendarDrawerComponent. The folder list is collected from its
 * accountWithCalendarFolders flow, badge counts from shareNotificationCountInfo, and the open
 * dialog from its dialog slot. User actions such as day clicks, expand toggles, check changes,
 * edit, create and invitation clicks go back as calls on the component, so the list only changes
 * when the component emits new state. NavigationCalendarDrawer lays out the screen,
 * CalendarFolderListView builds the list and shows the current dialog, and the two item views draw
 * one account header row and one folder row.
 */
package so.rework.app.ui.screens.calendar.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.button_sync_off
import app.rendavan.desktop.desktop.generated.resources.chevron_down
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import app.rendavan.desktop.desktop.generated.resources.group
import app.rendavan.desktop.desktop.generated.resources.mail
import org.jetbrains.compose.resources.painterResource
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.ninefolders.hd3.domain.entity.CalendarEntity
import com.ninefolders.hd3.domain.entity.MailboxEntity
import com.ninefolders.hd3.domain.model.virtual.Person
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.components.buttons.OxCheckboxDefaults
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.column.OxScrollableLazyColumn
import so.rework.app.ui.components.date.OxCalendarState
import so.rework.app.ui.components.date.OxCalendarView
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.components.text.OxPlainTooltip
import so.rework.app.ui.model.calendar.AccountCalendarFolder
import so.rework.app.ui.model.calendar.CalendarFolderWithLabel
import so.rework.app.ui.screens.calendar.drawer.CalendarCreator.CalendarCreatorDialog
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarCreatorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarEditorComponent
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarEditorDialog
import so.rework.app.ui.screens.calendar.drawer.invitation.CalendarInvitationComponent
import so.rework.app.ui.screens.calendar.drawer.invitation.CalendarInvitationDialog
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The component may be null: day clicks and expand toggles then do nothing through the safe calls,
 * and the list area below the calendar renders as a blank white box.
 */
@Composable
fun NavigationCalendarDrawer(
    component: NavigationCalendarDrawerComponent?,
    calendarState: OxCalendarState,
    modifier: Modifier = Modifier,
    closeDrawer: () -> Unit
) {
    // The Scaffold's content padding is applied to the inner column, so the calendar and list
    // start inside the insets the Scaffold reports.
    Scaffold(
        modifier = modifier,
        containerColor = Color.White
    ) { insets ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
        ) {
            // Calendar view
            OxCalendarView(
                modifier = Modifier.fillMaxWidth(),
                state = calendarState,
                onDateClick = { date ->
                    component?.onDayClick(date)
                }
            )

            // Separates the fixed-height calendar from the folder list, which takes the remaining
            // height through its weight modifier.
            HorizontalDivider(
                color = Color(0xFFAAAAAA),
            )

            // Account & Folders List View
            CalendarFolderListView(
                component = component,
                modifier = Modifier.weight(1f),
                onToggleExpand = { name ->
                    component?.toggleCalendarFolder(name)
                }
            )
        }
    }
}

/**
 * Builds one lazy list holding account header rows, each followed by its folder rows when that
 * account is expanded. onToggleExpand receives the account's email address, as passed from
 * CalendarAccountItemView.
 */
@Composable
fun CalendarFolderListView(
    component: NavigationCalendarDrawerComponent?,
    modifier: Modifier = Modifier,
    onToggleExpand: (String) -> Unit
) {
    // With no component there is nothing to list, so a white box fills the available space
    // instead.
    if (component == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
        )
    } else {
        // Converts the component's Decompose dialog slot into Compose state, so opening or closing
        // a dialog on the component recomposes this view.
        val dialogSlot by component.dialog.subscribeAsState()
        val lazyListState = rememberLazyListState()
        // Starts from an empty list, so no rows appear until the flow emits its first value.
        val accountWithCalendarFolders = component.accountWithCalendarFolders.collectAsState(listOf()).value

        OxScrollableLazyColumn(
            modifier = modifier,
            state = lazyListState
        ) {
            accountWithCalendarFolders.forEach { accountWithCalendarFolder ->
                item(
                    key = accountWithCalendarFolder.accountEmailAddress + accountWithCalendarFolder.accountKey
                ) {
                    // Draws the account header row, which handles expand toggling, the invitations
                    // badge and the create-calendar button.
                    CalendarAccountItemView(
                        component = component,
                        accountFolder = accountWithCalendarFolder,
                        onToggleExpand = onToggleExpand
                    )
                }

                // Folders are emitted only while isExpanded is true. A toggle only shows once the
                // component emits a list with that flag flipped.
                if (accountWithCalendarFolder.isExpanded) {
                    // Folder rows are keyed by item.id so that each row's remembered menu state
                    // stays with its folder when the list changes. The index is not used. The
                    // check state comes from the folder, while syncAutomatically comes from the
                    // owning account and controls whether the edit menu appears.
                    itemsIndexed(
                        items = accountWithCalendarFolder.calendarFolders,
                        key = { _, item -> item.id }
                    ) { _, item ->
                        CalendarFolderItemView(
                            item = item,
                            checked = item.isChecked,
                            syncAutomatically = accountWithCalendarFolder.syncAutomatically,
                            onCheckedChange = { folder, isChecked ->
                                component.onCalendarFolderCheckedChange(folder, isChecked)
                            },
                            onEdit = {
                                component.showCalendarEditDialog(item)
                            }
                        )
                    }
                }
            }
        }

        // Only one dialog is shown at a time: whichever child the slot holds. With no child
        // nothing is drawn, and a child of any type other than the three listed also draws
        // nothing.
        dialogSlot.child?.let { dialog ->
            val dialogComponent = dialog.instance
            when (dialogComponent) {
                is CalendarInvitationComponent -> {
                    CalendarInvitationDialog(dialogComponent)
                }
                is CalendarCreatorComponent -> {
                    CalendarCreatorDialog(dialogComponent)
                }
                is CalendarEditorComponent -> {
                    CalendarEditorDialog(dialogComponent)
                }
            }
        }
    }
}

/**
 * Draws one account header row. Clicking anywhere in it toggles expansion, hovering shows the
 * email address in a tooltip, and trailing icons depend on the account's sync setting.
 */
@Composable
fun CalendarAccountItemView(
    component: NavigationCalendarDrawerComponent,
    accountFolder: AccountCalendarFolder,
    onToggleExpand: (String) -> Unit
) {
    // Needed only to convert the badge's 2-pixel offset into dp.
    val density = LocalDensity.current
    // A map from account email address to notification count, looked up for this account below.
    val shareNotificationCountInfo by component.shareNotificationCountInfo.collectAsState()

    // Formatted badge text, capped at "99+"
    val badgeText = remember(shareNotificationCountInfo) {
        // A missing entry counts as 0. For example, 0 gives "" and no badge, 7 gives "7", and 150
        // gives "99+". Only whether this text is empty is used below; the Badge is drawn without
        // content.
        val badgeCount = shareNotificationCountInfo[accountFolder.accountEmailAddress] ?: 0
        when {
            badgeCount == 0 -> ""
            badgeCount > 99 -> "99+"
            else -> badgeCount.toString()
        }
    }

    // This interaction source is also passed to handMouseClickable, so hovering over the row is
    // what drives the tooltip.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val tooltipState = rememberTooltipState()
    // Restarts whenever the hover state changes: it shows the email tooltip while the pointer is
    // over the row and dismisses it when the pointer leaves.
    LaunchedEffect(isHovered) { if (isHovered) tooltipState.show() else tooltipState.dismiss() }

    // Modifier order matters here. The background covers the 16dp top padding, but the click area
    // starts below it, so that top strip is colored but does not toggle. The inner 16dp by 8dp
    // padding lies inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RendaVanTheme.colorScheme.listItemUnSelected)
            .clip(RectangleShape)
            .padding(top = 16.dp)
            .handMouseClickable(
                interactionSource = interactionSource,
                onClick = {
                    onToggleExpand(accountFolder.accountEmailAddress)
                }
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Account avatar
        AvatarImage(
            modifier = Modifier.size(32.dp),
            person = Person(accountFolder.accountName, accountFolder.accountEmailAddress),
            backgroundColor = accountFolder.accountColor
        )

        // The weight lets the name take all leftover width, pushing the status and chevron icons
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start
        ) {
            // The tooltip anchors to the account name and shows the full email address, which the
            // row itself never displays.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { OxPlainTooltip { Text(accountFolder.accountEmailAddress) } },
                state = tooltipState
            ) {
                // Long names are cut to one line with an ellipsis so the trailing icons keep their
                // space.
                Text(
                    text = accountFolder.accountName,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = RendaVanTheme.typography.bodyMedium.copy(
                        color = RendaVanTheme.colorScheme.font6B7280,
                        fontWeight = FontWeight.W600
                    )
                )
            }
        }

        // Material components in this block that read this value get a 48dp minimum touch target.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides 48.dp
        ) {
            // For accounts that sync automatically, the row can show the invitations badge and the
            // add button. Otherwise it shows only the sync-off icon. The chevron appears in both
            // cases.
            if (accountFolder.syncAutomatically) {
                // The mail icon and its badge appear only when the account has a non-zero
                // notification count.
                if (badgeText.isNotEmpty()) {
                    BadgedBox(
                        badge = {
                            Badge(
                                modifier = Modifier.offset(x = with(density) { 2.toDp() })
                            )
                        },
                        modifier = Modifier
                            .handMouseClickable {
                                // Without an accountKey the click does nothing. Otherwise the
                                // component opens the invitations dialog, which
                                // CalendarFolderListView then renders from the slot.
                                accountFolder.accountKey?.let { accountKey ->
                                    component.showInvitationsDialog(accountKey)
                                }
                            }
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.mail),
                            contentDescription = "",
                            modifier = Modifier
                                .size(24.dp),
                            tint = RendaVanTheme.colorScheme.font6B7280
                        )
                    }
                }

                // The add button appears only for accounts that allow creating calendars, and it
                // opens the create dialog through the component.
                if (accountFolder.canCreateCalendar) {
                    OxIconButton(
                        onClick = {
                            accountFolder.accountKey?.let { accountKey ->
                                component.showCalendarCreateDialog(accountKey)
                            }
                        },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(imageVector = Icons.Default.Add,
                            contentDescription = null,
                            tint = RendaVanTheme.colorScheme.font6B7280)
                    }
                }

            } else {
                // Takes the place of both the badge and the add button when the account does not
                // sync automatically.
                Icon(
                    painter = painterResource(resource = Res.drawable.button_sync_off),
                    contentDescription = "",
                    modifier = Modifier
                        .size(24.dp),
                    tint = Color(0xFF6B7280)
                )
            }

            // Expand icon
            val expandIcon = if (accountFolder.isExpanded)
                // The chevron points down when the account is expanded and right when it is
                // collapsed.
                Res.drawable.chevron_down
            else
                Res.drawable.chevron_right

            // The chevron is decorative: toggling is handled by the clickable row, not by this
            // icon.
            Icon(
                painter = painterResource(resource = expandIcon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF6B7280)
            )
        }

    }
}

/**
 * Draws one folder row with a round checkbox in the folder's color, its name, an optional shared
 * icon and an optional edit menu. The check state is owned by the caller. This row keeps only the
 * menu's open/closed flag.
 */
@Composable
fun CalendarFolderItemView(
    modifier: Modifier = Modifier,
    item: CalendarFolderWithLabel,
    checked: Boolean,
    syncAutomatically: Boolean,
    onCheckedChange: (item: CalendarFolderWithLabel, checked: Boolean) -> Unit,
    onEdit: () -> Unit
) {
    // Local to this row. Because the row is keyed by folder id, the flag stays with the same
    // folder while the list changes.
    val expanded = remember { mutableStateOf(false) }

    // Both checked and unchecked states use the folder's own color, so the checkmark's visibility
    // is what distinguishes them.
    val colors = OxCheckboxDefaults.colors(
        checkedColor = Color(item.color),
        uncheckedColor = Color(item.color),
        checkmarkColor = Color.White,
    )

    Column(
        modifier = modifier
    ) {
        // Clicking anywhere on the row sends the opposite of the current state. Since checked
        // comes from the caller, the box only changes once the component publishes the new value.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 40.dp)
                .fillMaxWidth()
                .handMouseClickable {
                    onCheckedChange(item, !checked)
                }
                .padding(start = 32.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Keeps the checkbox's touch target at its drawn 24dp size so it does not inflate the
            // row's layout.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides 24.dp
            ) {
                // The checkbox reports its own new value through the same callback as the row
                // click, so both paths lead to one component call.
                OxCheckbox(
                    checked = checked,
                    onCheckedChange = { checked ->
                        onCheckedChange(item, checked)
                    },
                    size = 24.dp,
                    isRound = true,
                    colors = colors
                )
            }

            // A null folder name is shown as empty text.
            Text(
                text = item.name ?: "",
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RendaVanTheme.typography.labelLarge.copy(
                    color = Color(0xFF262626)
                )
            )

            // Groups the trailing icons with 8dp spacing, separate from the 16dp spacing of the
            // outer row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The group icon appears only when the type is TYPE_SHARED_CALENDAR and the share
                // flags mark the calendar as shared.
                if (item.type == CalendarEntity.TYPE_SHARED_CALENDAR
                    && MailboxEntity.isSharedCalendar(item.calendarEntity.shareFlags)
                ) {
                    Icon(
                        painter = painterResource(resource = Res.drawable.group),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = RendaVanTheme.colorScheme.font6B7280
                    )
                }

                // The edit menu is offered only for editable folders whose account syncs
                // automatically.
                if (item.isEditable && syncAutomatically) {
                    CompositionLocalProvider(
                        LocalMinimumInteractiveComponentSize provides 24.dp
                    ) {
                        // The box's own expand requests and the button's click both write the same
                        // local flag. menuAnchor ties the menu's position to the button.
                        ExposedDropdownMenuBox(
                            expanded = expanded.value,
                            onExpandedChange = {
                                expanded.value = it
                            }
                        ) {
                            OxIconButton(
                                onClick = { expanded.value = true },
                                modifier = Modifier.menuAnchor()
                            ) {
                                Icon(
                                    imageVector = Icons.Default.MoreVert,
                                    contentDescription = null
                                )
                            }

                            // The menu sizes to its content instead of the 24dp button's width.
                            // Dismissing it resets the flag.
                            ExposedDropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = { expanded.value = false },
                                matchAnchorWidth = false,
                            ) {
                                // Closes the menu before calling onEdit, which asks the component
                                // to open the editor dialog. That dialog then appears through the
                                // slot in CalendarFolderListView.
                                DropdownMenuItem(
                                    text = { Text("Edit") },
                                    onClick = {
                                        expanded.value = false
                                        onEdit()
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
