/*
 * Renders the main window: a custom title bar with a per-pane search bar, an error indicator,
 * help, settings and an account avatar, then the navigation rail beside whichever pane is active,
 * then any error or notice dialogs on top. Everything is driven by the active child of the
 * component's pane slot. Its configuration type picks both the search bar and the pane view, and
 * its instance is cast to the matching pane component in each branch. The dashboard search bar and
 * the dashboard view share one focus requester, so the search bar's callback can move keyboard
 * focus into the pane.
 */
package so.rework.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.LocalWindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_title
import app.rendavan.desktop.desktop.generated.resources.dock_people
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.data.ServiceLocator
import so.rework.app.system.OS
import so.rework.app.system.OpenPathInSystemUseCase
import so.rework.app.system.OpenUrlInBrowserUseCase
import so.rework.app.system.currentOs
import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.buttons.OxIconButton
import so.rework.app.ui.components.dialogs.OxErrorDialog
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.components.snackbar.OxSnackbarHost
import so.rework.app.ui.components.snackbar.OxSnackbarHostState
import so.rework.app.ui.model.SearchState
import so.rework.app.ui.screens.base.ToastEffect
import so.rework.app.ui.screens.base.view.ErrorFailedView
import so.rework.app.ui.screens.base.view.ErrorListDialog
import so.rework.app.ui.screens.base.view.MenuNavigationRail
import so.rework.app.ui.screens.calendar.CalendarPaneComponent
import so.rework.app.ui.screens.calendar.CalendarPaneView
import so.rework.app.ui.screens.calendar.CalendarSearchBar
import so.rework.app.ui.screens.chat.ChatPaneComponent
import so.rework.app.ui.screens.chat.ChatPaneView
import so.rework.app.ui.screens.chat.ChatSearchBar
import so.rework.app.ui.screens.contacts.CompanyContactsPaneComponent
import so.rework.app.ui.screens.contacts.CompanyContactsPaneView
import so.rework.app.ui.screens.contacts.ContactSearchBar
import so.rework.app.ui.screens.dashboard.DashboardPaneComponent
import so.rework.app.ui.screens.dashboard.DashboardPaneView
import so.rework.app.ui.screens.dashboard.DashboardSearchBar
import so.rework.app.ui.screens.mail.MailPaneComponent
import so.rework.app.ui.screens.mail.MailPaneView
import so.rework.app.ui.screens.mail.search.MailSearchBarView
import so.rework.app.ui.screens.notices.NoticeView
import so.rework.app.ui.screens.vault.OfficeOraclePaneComponent
import so.rework.app.ui.screens.vault.OfficeOraclePaneView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Builds the whole main screen from the state exposed by the component, re-reading the pane slot,
 * account, error flags and dialog slots on each recomposition.
 */
@Composable
fun AppMainView(component: AppMainPanePaneComponent) {
    // Subscribing to the slot makes the screen recompose whenever the component switches to
    // another pane.
    val paneSlot by component.panelSlot.subscribeAsState()
    val targetState = paneSlot.active

    // The scope and snackbar host state are remembered before the early return below, so they
    // survive the loading phase and are reused once a pane appears.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { OxSnackbarHostState() }

    // With no active child yet, only the loading view is emitted and nothing below runs, including
    // the toast effect and dialogs.
    val activePane = targetState ?: return LoadingView()

    // Hands the toast effect the same snackbar host state that the Scaffold's snackbar host shows
    // further down.
    component.ToastEffect(scope, snackbarHostState)

    val noticeComponent = component.noticeComponent
    val errorsManager = component.errorsManager
    // Starts as null until the errors manager emits, so the error dialog below stays hidden until
    // a first error arrives.
    val lastError by errorsManager.error.collectAsState(null)
    val showErrorDialog by component.showError.collectAsState()
    val userInfo by component.account.collectAsState()
    val notifySyncError by component.notifyError.collectAsState()

    // Drives the error list dialog at the end of this function, which shows only while this slot
    // has a child.
    val errorStateSlot by component.errorDialogSlot.subscribeAsState()

    val windowSizeClass = LocalWindowSizeClass.current
    // Held in remembered state so the same requester is reused across recompositions; it is
    // attached to the dashboard view and triggered from the dashboard search bar.
    var focusRequest by remember { mutableStateOf(FocusRequester()) }

    // Only the mail, contact, calendar and chat panes expose a search state here. For the
    // dashboard, the office oracle pane and anything else this is null, so the search counts as
    // inactive further down.
    val searchStateObject: State<SearchState?>? = when (activePane.configuration) {
        is AppPaneView.MailPane -> {
            (activePane.instance as MailPaneComponent).searchState.collectAsState()
        }

        is AppPaneView.ContactPane -> {
            (activePane.instance as CompanyContactsPaneComponent).searchState.collectAsState()
        }
        is AppPaneView.CalendarPane -> {
            (activePane.instance as CalendarPaneComponent).searchState.collectAsState()
        }
        is AppPaneView.ChatPane -> {
            (activePane.instance as ChatPaneComponent).searchState.collectAsState()
        }
        else -> null
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(
            RendaVanTheme.colorScheme.mainContainerBackground
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Title bar row: the fixed 56dp height is applied after wrapContentHeight and before
        // padding, so the row is 56dp tall with 4dp top and bottom padding, leaving 48dp for its
        // content.
        Row(
            Modifier
                .background(RendaVanTheme.colorScheme.decorateWindowTitleBackground)
                .wrapContentHeight()
                .fillMaxWidth()
                .height(56.dp)
                .then(
                    // Adjust modifier based on OS
                    when (currentOs) {
                        // Reserves 80dp at the start on macOS and 150dp at the end on other
                        // systems, keeping the title and icons clear of that edge of the bar.
                        OS.MAC -> Modifier.padding(start = 80.dp, top = 4.dp, end = 12.dp, bottom = 4.dp)
                        else -> Modifier.padding(start = 12.dp, top = 4.dp, end = 150.dp, bottom = 4.dp)
                    }
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            // The weight gives this box all the width left after the fixed 32dp icons and 16dp
            // spacers. The title and the search bar are both children of it, and the search bar is
            // drawn after the title.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The app title is hidden on Compact widths to leave the narrow bar to the search
                // field.
                if (windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact) {
                    Text(
                        modifier = Modifier.align(Alignment.CenterStart).padding(
                            horizontal = 16.dp
                        ),
                        text = stringResource(Res.string.app_title),
                        style = (RendaVanTheme.typography.titleMedium).copy(
                            color = Color(0xFFF5F5F5),
                            fontWeight = FontWeight.W500
                        )

                    )
                }

                // 검색바
                when(val paneView = activePane.configuration as AppPaneView) {
                    is AppPaneView.MailPane -> {
                        // Mail Search box
                        val mailPaneComponent = activePane.instance as MailPaneComponent
                        MailSearchBarView(modifier = Modifier.fillMaxWidth(), mailPaneComponent)
                    }
                    is AppPaneView.ContactPane -> {
                        // Contact Search box
                        val contactPaneComponent = activePane.instance as CompanyContactsPaneComponent
                        ContactSearchBar(modifier = Modifier.fillMaxWidth(), contactPaneComponent)
                    }
                    is AppPaneView.CalendarPane -> {
                        // Calendar Search box
                        val calendarPaneComponent = activePane.instance as CalendarPaneComponent
                        CalendarSearchBar(modifier = Modifier.fillMaxWidth(), calendarPaneComponent)
                    }
                    is AppPaneView.DashboardPane -> {
                        // Dashboard Search box
                        val dashboardPaneComponent = activePane.instance as DashboardPaneComponent
                        // The trailing lambda lets the dashboard search bar pull focus into the
                        // dashboard view, which carries the same requester through its modifier.
                        DashboardSearchBar(modifier = Modifier.fillMaxWidth(), dashboardPaneComponent) {
                            focusRequest.requestFocus()
                        }
                    }
                    is AppPaneView.ChatPane -> {
                        // Chat Search box
                        val chatPaneComponent = activePane.instance as ChatPaneComponent
                        ChatSearchBar(modifier = Modifier.fillMaxWidth(), chatPaneComponent)
                    }
                    is AppPaneView.OfficeOraclePane -> {
                        // This pane has no search bar, but the spacer still fills the weighted box
                        // so the icons stay pinned to the right.
                        Spacer(Modifier.fillMaxWidth())
                    }
                    else -> {
                        // Pass
                    }
                }
            }

            // Error notice
            val activated = searchStateObject?.value?.activate ?: false

            // Disable failed icon when active searchView on small phone device.
            if (windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact || !activated) {
                // The indicator is hidden only when the width is Compact and a search is active.
                // For example, Compact with no search shows it, and Medium with an active search
                // still shows it with the activated flag set. Clicking it asks the component to
                // show the error dialog.
                ErrorFailedView(notifySyncError, activated, {
                    component.onShowErrorDialog()
                })
            }

            // Help icon
            OxIconButton(
                {
                    // Builds the use-case chain around the service locator's shell manager on
                    // every click and opens the help address in the browser.
                    OpenUrlInBrowserUseCase(OpenPathInSystemUseCase(ServiceLocator.shellManager)).invoke("https://docs.product.example/desktop")
                },
                Modifier.size(32.dp)
            ) {
                Icon(Icons.System.help(), contentDescription = "Menu help")
            }

            Spacer(modifier = Modifier.width(16.dp))

             OxIconButton(
                {
                    // Setting icon
                    component.onShowSettings()
                },
                Modifier.size(32.dp)
            ) {
                Icon(Icons.System.settings(), contentDescription = "Menu settings")
            }

            Spacer(modifier = Modifier.width(16.dp))

            // The account value comes from a delegated property, which Kotlin cannot smart-cast,
            // hence the non-null assertion after the null check. Without an account, a generic
            // people icon of the same 32dp size is shown.
            if (userInfo != null) {
                AvatarImage(
                    Modifier.size(32.dp),
                    userInfo!!
                )
            } else {
                Icon(painter = painterResource(Res.drawable.dock_people), null, Modifier.size(32.dp))
            }
        }

        // Second row: the navigation rail on the left and the active pane's content on the right,
        // under the title bar.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Receives the whole component, so pane switching from the rail goes back through the
            // same slot observed at the top.
            MenuNavigationRail(component)
            // The Scaffold supplies the snackbar host that the toast effect writes into, placed
            // over the pane content.
            Scaffold(
                snackbarHost = {
                    OxSnackbarHost(snackbarHostState)
                },
            ) { contentPadding ->
                Column(modifier = Modifier.fillMaxSize()) {
                    // Main view로 변경
                    when(val paneView = activePane.configuration as AppPaneView) {
                        is AppPaneView.MailPane -> {
                            // Each branch casts the instance to the component type paired with its
                            // configuration. A configuration whose instance is of another type
                            // would throw a ClassCastException here and in the search-bar branch
                            // above.
                            val mailPaneComponent = activePane.instance as MailPaneComponent
                            MailPaneView(mailPaneComponent)
                        }
                        is AppPaneView.ContactPane -> {
                            val contactPaneComponent = activePane.instance as CompanyContactsPaneComponent
                            CompanyContactsPaneView(contactPaneComponent)
                        }
                        is AppPaneView.CalendarPane -> {
                            val calendarPaneComponent = activePane.instance as CalendarPaneComponent
                            CalendarPaneView(calendarPaneComponent)
                        }
                        is AppPaneView.DashboardPane -> {
                            val dashboardPaneComponent = activePane.instance as DashboardPaneComponent
                            // Attaching the shared requester here is what gives the dashboard
                            // search bar's focus request a target.
                            DashboardPaneView(dashboardPaneComponent, modifier = Modifier.focusRequester(focusRequest))
                        }

                        is AppPaneView.ChatPane -> {
                            val chatPaneComponent = activePane.instance as ChatPaneComponent
                            ChatPaneView(chatPaneComponent)
                        }

                        is AppPaneView.OfficeOraclePane -> {
                            val officeOraclePaneComponent = activePane.instance as OfficeOraclePaneComponent
                            OfficeOraclePaneView(officeOraclePaneComponent)
                        }

                        else -> {
                            // Pass
                        }
                    }
                }
            }
        }
    }

    // The dialog needs both a recorded error and the component's show flag. Confirming calls
    // onShowErrorOk, and the non-null assertion is needed for the same delegated-property reason
    // as the avatar.
    if (lastError != null &&  showErrorDialog) {
        OxErrorDialog(lastError!!) {
            component.onShowErrorOk()
        }
    }

    // Error Dialog List
    errorStateSlot.child?.instance?.let { component ->
        ErrorListDialog(component)
    }

    // Emitted last, so a pending notice is drawn above the main layout and the error dialogs; when
    // there is no notice component, nothing is shown.
    noticeComponent?.let { component ->
        NoticeView(component)
    }
}
