/*
 * Draws account setup. AccountSetupView follows the component's stack and shows either the service
 * list or the OAuth sign-in view for the active child. The service list binds its text field to
 * the component's emailAddress flow and lists every ServerType. Each row is enabled only while its
 * type is supported and the address is not blank, and it forwards a click to onServiceSelected,
 * which checks the same rules again.
 */
package so.rework.app.ui.screens.account.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.account_setup_add_your_account
import app.rendavan.desktop.desktop.generated.resources.account_setup_oauth_summary
import app.rendavan.desktop.desktop.generated.resources.email
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.model.ServerType
import so.rework.app.ui.screens.account.setup.oauth.OAuthAccountView
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun AccountSetupView(component: AccountSetupComponent) {
    // subscribeAsState recomposes this view each time the active child changes, for example after
    // a push to SignIn or a back press that pops it.
    val stack by component.stack.subscribeAsState()
    Surface(modifier = Modifier.fillMaxSize(), color = RendaVanTheme.colorScheme.mainContentsBackground) {
        // Only the top child is drawn. The when is exhaustive over the sealed Child, so a new
        // child type must get a branch here.
        when (val child = stack.active.instance) {
            AccountSetupComponent.Child.ChooseService -> ChooseServiceView(component)
            is AccountSetupComponent.Child.SignIn -> OAuthAccountView(child.component)
        }
    }
}

/**
 * The first setup screen: the address to sign in with and the services; a service that setup does
 * not support is shown dimmed and does nothing.
 */
@Composable
private fun ChooseServiceView(component: AccountSetupComponent) {
    // onValueChange writes each keystroke straight back into this flow, and collecting it
    // recomposes the rows so their enabled state follows the address.
    val emailAddress by component.emailAddress.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.account_setup_add_your_account), style = RendaVanTheme.typography.headlineSmall)
        Text(stringResource(Res.string.account_setup_oauth_summary), style = RendaVanTheme.typography.bodyMedium)
        OutlinedTextField(
            value = emailAddress,
            onValueChange = { component.emailAddress.value = it },
            label = { Text(stringResource(Res.string.email)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // isNotBlank matches the trim-then-isNotEmpty check in onServiceSelected, so an address of
        // only spaces leaves every row disabled and nothing can be pushed.
        ServerType.entries.forEach { serverType ->
            val enabled = serverType.supported && emailAddress.isNotBlank()
            // A disabled row is drawn at 0.4 alpha, and clickable(enabled = false) ignores
            // presses, so that row does nothing.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .alpha(if (enabled) 1f else 0.4f)
                    .clickable(enabled = enabled) { component.onServiceSelected(serverType) }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Color.Unspecified turns off Icon's tint, so the service logo keeps its own
                // colours.
                Icon(
                    painter = painterResource(serverType.icon),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color.Unspecified,
                )
                Column {
                    Text(stringResource(serverType.iconName), style = RendaVanTheme.typography.titleMedium)
                    // A type without a summary shows only its name line.
                    serverType.summary?.let {
                        Text(stringResource(it), style = RendaVanTheme.typography.labelMedium, color = RendaVanTheme.colorScheme.secondaryText)
                    }
                }
            }
        }
    }
}
