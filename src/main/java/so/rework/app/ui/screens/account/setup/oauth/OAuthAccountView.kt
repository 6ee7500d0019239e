/*
 * Renders the OAuth account setup step from an OAuthAccountComponent. OAuthAccountView collects
 * the component's progress, error and UI state flows, and recomposes whenever one of them emits.
 * The progress and error dialogs follow their own flows and appear alongside whichever body the UI
 * state selects. The three bodies are a verifying screen, an error screen and the signed-in
 * account summary. User actions go back to the component through onBack, onNext, onCancel and
 * closeError, and the views keep no state of their own.
 */
package so.rework.app.ui.screens.account.setup.oauth

import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.account_setup_add_your_account
import app.rendavan.desktop.desktop.generated.resources.account_setup_add_your_account_summary_validating
import app.rendavan.desktop.desktop.generated.resources.account_setup_oauth_summary
import app.rendavan.desktop.desktop.generated.resources.back
import app.rendavan.desktop.desktop.generated.resources.device_id
import app.rendavan.desktop.desktop.generated.resources.next
import app.rendavan.desktop.desktop.generated.resources.verifying_your_account

import com.ninefolders.hd3.domain.debug.NPDebug
import com.ninefolders.hd3.domain.model.LogResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.data.manager.AppError
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.dialogs.OxErrorDialog
import so.rework.app.ui.components.dialogs.OxProgressDialog
import so.rework.app.ui.components.image.AvatarImage
import so.rework.app.ui.components.scaffold.OxAccountSetupScaffold
import so.rework.app.ui.model.ProgressDialogState
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.RendaVanThemePreview

// Stub component for previews
val preview: OAuthAccountComponent
    get() = object : OAuthAccountComponent {
        // Each read of preview builds a new anonymous object, so reads share no flows; loading
        // ignores its arguments and never runs content.
        override suspend fun loading(
            title: String?,
            subTitle: String?,
            delay: Long,
            modal: Boolean,
            content: suspend () -> Unit
        ) {
        }

        // Every read creates a new flow fixed at Loading, so a view bound to this stub shows
        // LoadView; progressDialog is likewise fixed at Done, so no progress dialog appears.
        override val uiState: StateFlow<OAuthAccountComponent.UiState>
            get() = MutableStateFlow(OAuthAccountComponent.UiState.Loading)
        override val progressDialog: StateFlow<ProgressDialogState>
            get() = MutableStateFlow(ProgressDialogState.Done)

        // A no-op, so progress updates sent to the stub change nothing.
        override suspend fun updateProgressState(state: ProgressDialogState) {
        }

        override fun launchLoading(
            title: String?,
            subTitle: String?,
            delay: Long,
            modal: Boolean,
            content: suspend () -> Unit
        ): Job {
            // There is no Job to return here, so any call ends by throwing what
            // NPDebug.shouldNotBeHere() returns.
            throw NPDebug.shouldNotBeHere()
        }

        // A null error keeps the error dialog hidden.
        override val errorDialog: StateFlow<AppError?>
            get() = MutableStateFlow(null)

        override val onBack: () -> Unit get() = {}
        override fun onCancel() {}
        override val onMoreInformation: () -> Unit get() = TODO("Not yet implemented")
        override fun onNext() {}

        override val onReportProblem: suspend () -> LogResult get() = TODO("Not yet implemented")
    }

@Composable
fun OAuthAccountView(component: OAuthAccountComponent) {
    // The progress dialog shows only while the state is ProgressDialogState.Loading. Done or any
    // other state renders nothing, so the dialog goes away on the first emission that leaves
    // Loading. Cancel goes to the component's onCancel.
    val progressDialogState = component.progressDialog.collectAsState().value
    if (progressDialogState is ProgressDialogState.Loading) {
        OxProgressDialog(
            title = stringResource(Res.string.account_setup_add_your_account),
            text = stringResource(Res.string.account_setup_add_your_account_summary_validating),
            onCancel = component::onCancel
        )
    }

    // Any non-null AppError opens the error dialog, which stays for as long as the flow holds a
    // non-null value; OK calls the component's closeError.
    val errorDialogState = component.errorDialog.collectAsState().value
    if (errorDialogState != null) {
        OxErrorDialog(
            error = errorDialogState,
            onOk = component::closeError
        )
    }

    // The body chosen here is drawn in addition to the dialogs above, not instead of them. For
    // example, a Loading progress state during Success shows the dialog together with the account
    // summary.
    val uiState = component.uiState.collectAsState().value
    when (uiState) {
        is OAuthAccountComponent.UiState.Loading -> {
            LoadView(component)
        }

        is OAuthAccountComponent.UiState.Error -> {
            ErrorView(
                component = component,
                uiState = uiState
            )
        }

        is OAuthAccountComponent.UiState.Success -> {
            OAuthScreenView(
                component = component,
                uiState = uiState
            )
        }
    }
}

@Composable
fun LoadView(
    component: OAuthAccountComponent
) {
    // The verifying screen offers only Back: no primary button is passed and the partial view is
    // empty.
    OxAccountSetupScaffold(
        title = stringResource(Res.string.verifying_your_account),
        message = stringResource(Res.string.account_setup_oauth_summary),
        component = component,
        scrollable = false,
        secondaryButton = {
            OxSecondaryButton(
                modifier = Modifier,
                text = stringResource(Res.string.back),
                onClick = component.onBack
            )
        },
        partialView = {}
    )
}

@Composable
fun ErrorView(
    component: OAuthAccountComponent,
    uiState: OAuthAccountComponent.UiState
) {

    // Same title and message as LoadView, plus a Next button bound to the component's onNext.
    OxAccountSetupScaffold(
        title = stringResource(Res.string.verifying_your_account),
        message = stringResource(Res.string.account_setup_oauth_summary),
        component = component,
        scrollable = false,
        primaryButton = {
            OxPrimaryButton(
                text = stringResource(Res.string.next),
                onClick = component::onNext
            )
        },
        secondaryButton = {
            OxSecondaryButton(
                modifier = Modifier,
                text = stringResource(Res.string.back),
                onClick = component.onBack
            )
        },
        partialView = {}
    )
}

@Composable
fun OAuthScreenView(
    component: OAuthAccountComponent,
    uiState: OAuthAccountComponent.UiState.Success
) {

    // Back is wrapped in a lambda here, so onBack is read from the component at click time; the
    // other views pass the property's value as it was when they composed. The banner is drawn only
    // when serverType has a bannerIcon, at a fixed 200×80 dp. Color.Unspecified applies no tint,
    // so the image keeps its own colors.
    OxAccountSetupScaffold(
        title = stringResource(Res.string.account_setup_add_your_account),
        message = stringResource(Res.string.account_setup_oauth_summary),
        component = component,
        scrollable = false,
        primaryButton = {
            OxPrimaryButton(
                text = stringResource(Res.string.next),
                onClick = component::onNext
            )
        },
        secondaryButton = {
            OxSecondaryButton(
                modifier = Modifier,
                text = stringResource(Res.string.back),
                onClick = { component.onBack() }
            )
        },
        partialView = {
            HorizontalDivider()
            uiState.serverType.bannerIcon?.let { bannerIcon ->
                Icon(
                    painter = painterResource(bannerIcon),
                    contentDescription = stringResource(uiState.serverType.iconName),
                    modifier = Modifier
                        .size(200.dp, 80.dp),
                    tint = Color.Unspecified
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The modifier and the size argument both use 48 dp; change them together.
                AvatarImage(
                    modifier = Modifier.size(48.dp),
                    person = uiState.person,
                    size = 48.dp
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Name sits above email, 4 dp apart, in a start-aligned column placed 16 dp
                    // after the avatar.
                    Text(
                        text = uiState.person.displayName,
                        style = RendaVanTheme.typography.titleMedium.copy(
                            color = RendaVanTheme.colorScheme.font262626
                        )
                    )
                    Text(
                        text = uiState.person.emailAddress,
                        style = RendaVanTheme.typography.labelMedium.copy(
                            color = RendaVanTheme.colorScheme.font262626
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The label has a minimum width of 64 dp, so the device id starts at least 64 dp
                // from the row's start even when the label is short; a longer label pushes it
                // further right.
                Text(
                    text = stringResource(Res.string.device_id),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.widthIn(min = 64.dp),
                    style = RendaVanTheme.typography.labelMedium.copy(
                        color = RendaVanTheme.colorScheme.font262626
                    )
                )
                // No maxLines is set, so a long device id wraps. The weighted spacer after this
                // row takes the space left in partialView's scope, which keeps the items above
                // packed toward its start.
                Text(
                    text = uiState.deviceId,
                    modifier = Modifier,
                    textAlign = TextAlign.Start,
                    style = RendaVanTheme.typography.labelMedium.copy(
                        color = RendaVanTheme.colorScheme.font262626
                    )
                )
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    )
}

@Preview
@Composable
fun OAuthAccountViewPreview() {
    RendaVanThemePreview {

    }
}
