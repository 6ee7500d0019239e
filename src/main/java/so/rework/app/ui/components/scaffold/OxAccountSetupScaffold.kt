/*
 * Lays out one account setup step inside 32dp of padding. An upper column holds the title, the
 * message and the step's view, and takes all the height left over. A row of buttons stays pinned
 * below it. When scrollable is set, only the upper column scrolls, so the buttons stay in view.
 */
package so.rework.app.ui.components.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.screens.account.setup.AccountSetupStepComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The frame of an account setup step: title and message on top, the step's own view, and its
 * buttons at the bottom (secondary on the left, primary on the right).
 */
@Composable
fun OxAccountSetupScaffold(
    title: String,
    message: String,
    component: AccountSetupStepComponent,
    scrollable: Boolean,
    primaryButton: (@Composable () -> Unit)? = null,
    secondaryButton: @Composable () -> Unit,
    partialView: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(32.dp)) {
        // weight(1f) gives this column the height the button row does not use, which keeps the row
        // at the bottom even when the content is short.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = RendaVanTheme.typography.headlineSmall, color = RendaVanTheme.colorScheme.primaryText)
            Text(message, style = RendaVanTheme.typography.bodyMedium, color = RendaVanTheme.colorScheme.secondaryText)
            // The view runs in ColumnScope, so it can use weight and align, and it is spaced 12dp
            // below the message.
            partialView()
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            secondaryButton()
            // The spacer pushes the primary button to the right edge; without a primary button the
            // secondary button stays on the left alone.
            Spacer(Modifier.weight(1f))
            primaryButton?.invoke()
        }
    }
}
