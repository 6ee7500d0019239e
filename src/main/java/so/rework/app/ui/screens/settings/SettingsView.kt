/*
 * Lays out the settings window as a 220dp list of the component's pages beside a panel filling the
 * rest, which shows the view for the current page. Clicking an entry calls showPage, and the page
 * flow then redraws both the highlight and the panel. Labels come from string resources for the
 * three fixed pages and from the email address for account pages.
 */
package so.rework.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.settings_ai
import app.rendavan.desktop.desktop.generated.resources.settings_general
import app.rendavan.desktop.desktop.generated.resources.settings_mail
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.screens.settings.accounts.AccountMailboxView
import so.rework.app.ui.screens.settings.ai.AiLabsView
import so.rework.app.ui.screens.settings.email.EmailGeneralView
import so.rework.app.ui.screens.settings.general.GeneralLabsView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The list of settings pages on the left, the chosen page on the right.
 */
@Composable
fun SettingsView(component: SettingsComponent) {
    // Collected once here so the list highlight and the panel always show the same page.
    val page by component.page.collectAsState()

    Row(modifier = Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContentsBackground)) {
        Column(
            modifier = Modifier
                .width(220.dp)
                .fillMaxHeight()
                .background(RendaVanTheme.colorScheme.mainContainerBackground)
                .padding(8.dp),
        ) {
            // The current entry gets the outline colour as a rounded background; padding comes
            // after the clickable, so the whole padded area responds to clicks, and long labels
            // are cut to one line with an ellipsis.
            component.pages.forEach { item ->
                Text(
                    text = item.label(),
                    style = RendaVanTheme.typography.bodyMedium,
                    color = RendaVanTheme.colorScheme.primaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (item == page) RendaVanTheme.colorScheme.mainContainerOutline else Color.Transparent, RoundedCornerShape(6.dp))
                        .handMouseClickable { component.showPage(item) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        // weight(1f) gives the panel all the width left after the 220dp list.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The when covers every kind of SettingsPage, so a new page type needs a branch here
            // and in label; an account page whose id has no mailbox component draws nothing.
            when (val current = page) {
                SettingsPage.EmailGeneral -> EmailGeneralView(component.emailGeneral)
                SettingsPage.AiLabs -> AiLabsView(component.aiLabs)
                SettingsPage.GeneralLabs -> GeneralLabsView(component.generalLabs)
                is SettingsPage.AccountMailbox -> component.accountMailboxes[current.accountId]?.let { AccountMailboxView(it) }
            }
        }
    }
}

/**
 * Fixed pages are named by string resources in the current language, while an account page shows
 * its email address as it stands.
 */
@Composable
private fun SettingsPage.label(): String = when (this) {
    SettingsPage.EmailGeneral -> stringResource(Res.string.settings_mail)
    SettingsPage.AiLabs -> stringResource(Res.string.settings_ai)
    SettingsPage.GeneralLabs -> stringResource(Res.string.settings_general)
    is SettingsPage.AccountMailbox -> emailAddress
}
