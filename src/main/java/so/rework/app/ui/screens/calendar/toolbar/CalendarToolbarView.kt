/*
 * Draws the calendar screen's toolbar as one horizontal row, built from the ordered menu list that
 * CalendarToolbarComponent publishes, with a widget chosen for each CalendarToolbarId. State comes
 * in from the component's flows (menu data, current view type, sync flag, alert count, first day
 * of week) and from the caller's searchState and focusDate. Button taps go back through
 * toolbar.onMenuAction, while view-type and date choices leave through the onChangeViewType,
 * onChangeDate and onChangeMonth callbacks. An active search disables most controls.
 * getDatePickerTitle builds the date button's label for the current view type, and TodayMenu and
 * NewMenuView draw the two text buttons.
 */
package so.rework.app.ui.screens.calendar.toolbar

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import com.ninefolders.hd3.domain.model.calendar.CalendarScreenType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import so.rework.app.ui.components.buttons.OxButton
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.buttons.OxOutlinedButton
import so.rework.app.ui.components.dropdowns.OxDropdownMenu
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.model.toolbar.CalendarToolbarAction
import so.rework.app.ui.model.toolbar.CalendarToolbarId
import so.rework.app.ui.screens.calendar.details.OxEventPopupMenuBox
import so.rework.app.ui.screens.calendar.extensions.getAlignedEndDayOfWeek
import so.rework.app.ui.screens.calendar.extensions.getAlignedStartDayOfWeek
import so.rework.app.ui.theme.RendaVanTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarToolbarView(
    modifier: Modifier = Modifier,
    toolbar: CalendarToolbarComponent,
    searchState: SearchState.CalendarSearchState?,
    focusDate: LocalDate,
    onChangeMonth: (YearMonth) -> Unit,
    onChangeDate: (LocalDate) -> Unit,
    onChangeViewType: (CalendarScreenType) -> Unit,
) {
    // rememberUpdatedState always holds the newest viewData flow, and collectAsState keys on that
    // flow, so a new toolbar instance makes the menu list re-subscribe instead of staying on the
    // old flow.
    val viewData by rememberUpdatedState(toolbar.viewData)
    val menus by viewData.collectAsState()
    // These two open flags belong to this composable only and start closed; they reset whenever
    // the toolbar leaves composition, and each dropdown has its own.
    var showCalendarPicker by remember { mutableStateOf(false) }
    var showViewType by remember { mutableStateOf(false) }
    val calendarViewType by toolbar.calendarViewType.collectAsState()
    val sync by toolbar.isSyncing.collectAsState()
    val alertBadgeCount by toolbar.alertBadgeCount.collectAsState()
    // The badge text is capped at three characters: a count of 7 shows "7", and 150 shows "99+".
    // It is remembered per count, so it is rebuilt only when the count changes, and the badge
    // itself is drawn only for counts above zero.
    val alertBadgeText = remember(alertBadgeCount) {
        if (alertBadgeCount > 99) {
            "99+"
        } else {
            alertBadgeCount.toString()
        }
    }
    val startDayOfWeek by toolbar.startDayOfWeek.collectAsState()
    // A null searchState counts as inactive. The value is keyed on the searchState instance, so a
    // new instance passed in recomputes the flag.
    val activateSearch by remember(searchState) { derivedStateOf { searchState?.activate ?: false } }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each menu entry renders exactly one slot, in list order, so moving items in the
        // published list moves them on screen; ids without their own branch go to the icon-button
        // branch at the end.
        menus.menus.forEach { menu ->
            when (menu.toolbarId) {
                // The Today button's enabled state here depends only on the search flag, not on
                // menu.enabled.
                CalendarToolbarId.Today -> {
                    TodayMenu(
                        menu = menu,
                        enabled = activateSearch.not(),
                        calendarToolbar = toolbar
                    )
                }

                CalendarToolbarId.ViewType -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The expand callback is remembered per activateSearch value so that it
                        // captures the current flag; while a search is active, expand requests are
                        // dropped and the menu stays as it is.
                        ExposedDropdownMenuBox(
                            expanded = showViewType,
                            onExpandedChange = remember(activateSearch) {
                                {
                                    if (!activateSearch) {
                                        showViewType = it
                                    }
                                }
                            },
                            modifier = Modifier
                        ) {
                            // The empty onClick is deliberate: opening is driven by menuAnchor
                            // through the surrounding dropdown box, not by the button's own click.
                            OxOutlinedButton(
                                onClick = { },
                                modifier = Modifier
                                    .heightIn(min = 40.dp)
                                    .width(120.dp)
                                    .menuAnchor(
                                        type = MenuAnchorType.PrimaryEditable,
                                        enabled = true
                                    ),
                                contentPadding = PaddingValues(
                                    start = 16.dp,
                                    end = 8.dp,
                                    top = 0.dp,
                                    bottom = 0.dp
                                ),
                                minWidth = 0.dp,
                                shape = RoundedCornerShape(8.dp),
                                enabled = !activateSearch
                            ) {
                                ViewTypeButtonLabel(calendarViewType, activateSearch, showViewType)
                            }
                            // exposedDropdownSize(true) makes the menu as wide as its anchor, here
                            // the fixed 120dp button.
                            OxDropdownMenu(
                                expanded = showViewType,
                                onDismissRequest = { showViewType = false },
                                modifier = Modifier.exposedDropdownSize(true)
                            ) {
                                // The second lambda closes the menu after a pick, while the chosen
                                // type is sent up through onChangeViewType.
                                ViewTypeMenuContent(onChangeViewType) { showViewType = false }
                            }
                        }
                    }
                }

                CalendarToolbarId.New -> {
                    NewMenuView(
                        menu = menu,
                        calendarToolbar = toolbar
                    )
                }

                CalendarToolbarId.YearPickerAction -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This uses the same guard as the view-type box: open or close requests
                        // are ignored while search is active.
                        OxEventPopupMenuBox(
                            expanded = showCalendarPicker,
                            onExpandedChange = remember(activateSearch) {
                                { value ->
                                    if (!activateSearch) {
                                        showCalendarPicker = value
                                    }
                                }
                            },
                            modifier = Modifier,
                        ) {
                            OxOutlinedButton(onClick = { },
                                modifier = Modifier
                                    .wrapContentWidth()
                                    .heightIn(min = 40.dp)
                                    .menuAnchor(
                                        type = MenuAnchorType.PrimaryEditable,
                                        enabled = true
                                    ),
                                contentPadding = PaddingValues(
                                    start = 16.dp,
                                    end = 8.dp,
                                    top = 0.dp,
                                    bottom = 0.dp
                                ),
                                shape = RoundedCornerShape(8.dp),
                                enabled = activateSearch.not()) {

                                // The label is rebuilt on each recomposition from the focus date,
                                // view type and week start, so any change to these updates the
                                // title without extra state.
                                Text(
                                    text = getDatePickerTitle(focusDate, calendarViewType, startDayOfWeek)
                                )
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = showCalendarPicker)
                            }

                            // The picker popup has a fixed 369dp width instead of following the
                            // anchor width used by the view-type menu.
                            OxDropdownMenu(
                                expanded = showCalendarPicker,
                                onDismissRequest = { showCalendarPicker = false },
                                width = 369.dp,
                                shape = RoundedCornerShape(16.dp),
                                containerColor = Color.White
                            ) {
                                // The picker receives the view type along with both callbacks, and
                                // the trailing lambda closes the popup after a selection.
                                CalendarPickerMenuContent(
                                    focusDate,
                                    onChangeDate,
                                    onChangeMonth,
                                    calendarViewType
                                ) { showCalendarPicker = false }
                            }
                        }
                    }
                }

                // The divider gets 12dp of space on each side and takes its color from the toolbar
                // id.
                CalendarToolbarId.Divider -> {
                    Spacer(modifier = Modifier.width(12.dp))
                    VerticalDivider(
                        modifier = Modifier,
                        color = menu.toolbarId.color.toColor()
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                }

                CalendarToolbarId.RemindersAction -> {
                    // An id without an icon renders nothing at all, including no badge.
                    menu.toolbarId.icon?.let {
                        BadgedBox(
                            badge = {
                                if (alertBadgeCount > 0) {
                                    // The badge is shifted 6dp left and 6dp down, toward the icon;
                                    // toPx converts using the density of the layer scope.
                                    Badge(
                                        containerColor = RendaVanTheme.colorScheme.danger,
                                        modifier = Modifier.graphicsLayer {
                                            translationX = -6.dp.toPx()
                                            translationY = 6.dp.toPx()
                                        }
                                    ) {
                                        AlertBadgeText(alertBadgeText)
                                    }
                                }
                            }
                        ) {
                            // Unlike the generic icon buttons, this one does not check
                            // activateSearch; only menu.enabled controls it.
                            OxIconButton(
                                onClick = {
                                    toolbar.onMenuAction(menu.toolbarId)
                                },
                                modifier = Modifier.size(40.dp).testTag(menu.toolbarId.name),
                                enabled = menu.enabled
                            ) {
                                MenuIcon(menu)
                            }
                        }
                    }
                }

                CalendarToolbarId.Spacer -> {
                    // weight(1f) takes up all remaining row width, pushing every later menu to the
                    // far end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                }

                CalendarToolbarId.SyncAction -> {
                    menu.toolbarId.icon?.let {
                        OxIconButton(
                            onClick = {
                                toolbar.onMenuAction(menu.toolbarId)
                            },
                            modifier = Modifier.size(40.dp).testTag(menu.toolbarId.name),
                            enabled = menu.enabled
                        ) {
                            // The infinite transition exists only inside this branch, so when sync
                            // turns false it leaves composition and the spinning stops.
                            if (sync) {
                                val transition = rememberInfiniteTransition()

                                // Spins the sync icon counter-clockwise while syncing
                                val translateAnimation = transition.animateFloat(
                                    initialValue = 0f,
                                    targetValue = -360f,
                                    animationSpec = infiniteRepeatable(
                                        animation = tween(
                                            1000,
                                            easing = LinearEasing
                                        ),
                                        repeatMode = RepeatMode.Restart
                                    )
                                )
                                // The rotation is read inside the graphicsLayer block, so each
                                // frame updates only the layer instead of recomposing the icon.
                                Icon(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .graphicsLayer { rotationZ = translateAnimation.value },
                                    painter = painterResource(it),
                                    contentDescription = null,
                                    tint = if (menu.enabled) {
                                        menu.toolbarId.color.toColor()
                                    } else {
                                        menu.toolbarId.color.toColor().copy(alpha = 0.2f)
                                    }
                                )
                            } else {
                                Icon(
                                    modifier = Modifier.size(24.dp),
                                    painter = painterResource(it),
                                    contentDescription = null,
                                    tint = if (menu.enabled) {
                                        menu.toolbarId.color.toColor()
                                    } else {
                                        menu.toolbarId.color.toColor().copy(alpha = 0.2f)
                                    }
                                )
                            }
                        }
                    }
                }

                else -> {
                    // A Previous button gets 16dp of space before it and a Next button gets 16dp
                    // after it, so the pair sits grouped with margins on both sides.
                    menu.toolbarId.icon?.let {
                        if (menu.toolbarId == CalendarToolbarId.PreviousAction) {
                            Spacer(modifier = Modifier.width(16.dp))
                        }
                        // The colors are passed through the button's colors instead of an icon
                        // tint, so the button itself switches to the faded color when it is
                        // disabled.
                        val iconContentColor = menu.toolbarId.color.toColor()
                        val disabledColor = iconContentColor.copy(alpha = 0.2f)
                        OxIconButton(
                            onClick = {
                                toolbar.onMenuAction(menu.toolbarId)
                            },
                            modifier = Modifier.size(40.dp).testTag(menu.toolbarId.name),
                            enabled = activateSearch.not() && menu.enabled,
                            colors = IconButtonDefaults.iconButtonColors(
                                contentColor = iconContentColor,
                                disabledContentColor = disabledColor
                            )
                        ) {
                            Icon(
                                painterResource(it),
                                null,
                                modifier = Modifier.size(24.dp)
                            )
                        }

                        if (menu.toolbarId == CalendarToolbarId.NextAction) {
                            Spacer(modifier = Modifier.width(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the date-button text for each view type using the default locale. MONTH gives the year
 * followed by the full month name. WEEK gives a range whose end is shortened as far as it can be
 * while staying unambiguous. DAY and SEARCH give the localized long date. The when is an
 * expression with no else, so the compiler requires these branches to cover every
 * CalendarScreenType value.
 */
private fun getDatePickerTitle(
    baseDate: LocalDate,
    selectedType: CalendarScreenType,
    startDayOfWeek: DayOfWeek
): String {
    return when (selectedType) {
        CalendarScreenType.MONTH -> {
            val month = baseDate.month.getDisplayName(TextStyle.FULL, Locale.getDefault())
            "${baseDate.year}, $month"
        }

        // The week's bounds come from the aligned-week helpers, so the range follows the user's
        // chosen first day of week rather than a fixed Monday.
        CalendarScreenType.WEEK -> {
            val startOfWeek =
                getAlignedStartDayOfWeek(referenceDate = baseDate, startDayOfWeek = startDayOfWeek)
            val endOfWeek =
                getAlignedEndDayOfWeek(referenceDate = baseDate, startDayOfWeek = startDayOfWeek)

            val start = startOfWeek
                .format(DateTimeFormatter.ofPattern("yyyy, MMM d", Locale.getDefault()))

            // The end is trimmed by what it shares with the start. If the week crosses a year,
            // both ends show the year. If it crosses only a month, the end shows "MMM d", as in
            // "..., Jan 29 - Feb 4". If it stays inside one month, the end is just the day, as in
            // "..., Mar 3 - 9".
            if (startOfWeek.year != endOfWeek.year) {
                val end = endOfWeek
                    .format(DateTimeFormatter.ofPattern("yyyy, MMM d", Locale.getDefault()))

                "$start - $end"
            } else if (startOfWeek.month != endOfWeek.month) {
                val end = endOfWeek
                    .format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))

                "$start - $end"
            } else {
                val end = endOfWeek
                    .format(DateTimeFormatter.ofPattern("d", Locale.getDefault()))
                "$start - $end"
            }
        }

        CalendarScreenType.DAY,
        CalendarScreenType.SEARCH -> {
            // DAY and SEARCH both show only the single focus date; the week start plays no part
            // here.
            baseDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))
        }
    }
}

/**
 * The Today button is an outlined button with a minimum size of 100x40dp. Its label is the id's
 * toolbarName, and its tap is sent to onMenuAction. Its enabled state is set by the caller rather
 * than read from the menu entry.
 */
@Composable
private fun TodayMenu(
    calendarToolbar: CalendarToolbarComponent,
    menu: CalendarToolbarAction,
    enabled: Boolean
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        OxOutlinedButton(
            onClick = {
                calendarToolbar.onMenuAction(menu.toolbarId)
            },
            modifier = Modifier
                .widthIn(min = 100.dp)
                .heightIn(min = 40.dp),
            shape = RoundedCornerShape(8.dp),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RendaVanTheme.colorScheme.outlinedButtonContainer,
                contentColor = Color(0xFF374151),
                disabledContainerColor = RendaVanTheme.colorScheme.outlinedButtonDisabledContainer,
                disabledContentColor = RendaVanTheme.colorScheme.outlinedButtonDisabledContent,
            )
        ) {
            Text(menu.toolbarId.toolbarName)
        }
    }
}

/**
 * The New button is a filled button colored with the toolbar id's color and given white text. No
 * enabled value is passed to it here, so neither the search state nor menu.enabled reaches it.
 */
@Composable
private fun NewMenuView(
    calendarToolbar: CalendarToolbarComponent,
    menu: CalendarToolbarAction,
) {
    // The padding is on the end side only, unlike the symmetric 8dp used around the other buttons.
    Row(
        modifier = Modifier.padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        OxButton(
            onClick = {
                calendarToolbar.onMenuAction(menu.toolbarId)
            },
            modifier = Modifier.widthIn(min = 100.dp),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 24.dp
            ),
            colors = ButtonDefaults.buttonColors(
                containerColor = menu.toolbarId.color.toColor(),
                contentColor = Color.White
            )
        ) {
            Text(menu.toolbarId.toolbarName)
        }
    }
}
