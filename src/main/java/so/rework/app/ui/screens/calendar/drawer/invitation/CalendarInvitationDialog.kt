/*
 * Shows a fixed 480 by 400 dp dialog that lists the component's invitations. Each row has a colour
 * dot, the calendar name, the owner, and Decline and Accept buttons. The window's close request
 * and the Close button both go to onDismissClicked, and the row buttons call onRespond. While the
 * component's loading set holds an invitation's id, a spinner replaces that row's two buttons. The
 * error text and the Close row sit under the scrolling list.
 */
package so.rework.app.ui.screens.calendar.drawer.invitation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberDialogState
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.close
import app.rendavan.desktop.desktop.generated.resources.share
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.windows.OxDialogWindow

/** The invitations of an account to other users' calendars, each with Accept and Decline. */
@Composable
fun CalendarInvitationDialog(component: CalendarInvitationComponent) {
    // The window is not resizable, so when there are more invitations than fit, only the list
    // inside scrolls.
    OxDialogWindow(
        onCloseRequest = component::onDismissClicked,
        state = rememberDialogState(size = DpSize(480.dp, 400.dp)),
        title = stringResource(Res.string.share),
        resizable = false,
    ) {
        // The content is split out so the same view can be shown without the window.
        CalendarInvitationView(component)
    }
}

@Composable
fun CalendarInvitationView(component: CalendarInvitationComponent) {
    // Collecting these as State recomposes the view whenever the filtered list, the loading set or
    // the error changes.
    val invitations by component.invitations.collectAsState()
    val loading by component.loading.collectAsState()
    val error by component.error.collectAsState()
    Column(Modifier.fillMaxSize().background(RendaVanTheme.colorScheme.mainContainerBackground).padding(16.dp)) {
        // weight(1f) gives the list all the height left after the error text and the Close row,
        // which keeps those two at the bottom.
        OxScrollableColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With an empty list the loop below adds nothing, so this text is the list's only
            // content.
            if (invitations.isEmpty()) Text("No invitations", style = RendaVanTheme.typography.bodyMedium)
            invitations.forEach { invitation ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Color(Int) reads invitation.color as a packed ARGB value.
                    Box(Modifier.size(14.dp).background(Color(invitation.color), CircleShape))
                    Column(Modifier.weight(1f)) {
                        Text(invitation.calendarName, style = RendaVanTheme.typography.labelLarge)
                        // A blank owner name falls back to the address, so that owner's address
                        // appears twice on the line.
                        Text(
                            "${invitation.owner.name.ifBlank { invitation.owner.emailAddress }} · ${invitation.owner.emailAddress}",
                            style = RendaVanTheme.typography.labelSmall,
                            color = RendaVanTheme.colorScheme.secondaryText,
                        )
                    }
                    // While an answer is in flight both buttons are gone, so the same row cannot
                    // send a second answer.
                    if (invitation.id in loading) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    } else {
                        OxSecondaryButton(onClick = { component.onRespond(invitation, false) }, text = "Decline")
                        OxPrimaryButton(onClick = { component.onRespond(invitation, true) }, text = "Accept")
                    }
                }
            }
        }
        // The error text appears only after a failed answer, and the component never clears it.
        error?.let { Text(it, color = RendaVanTheme.colorScheme.danger, style = RendaVanTheme.typography.labelSmall) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            OxSecondaryButton(onClick = component::onDismissClicked, text = stringResource(Res.string.close))
        }
    }
}
