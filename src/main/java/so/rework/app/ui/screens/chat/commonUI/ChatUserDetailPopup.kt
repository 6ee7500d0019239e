/*
 * Shows a chat member's details in a focusable popup at the given offset and turns the reader's
 * picks into callbacks. A header row holds the avatar, display name and address. Below it is a row
 * of DetailAction entries, and each entry runs its own callback before onDismissRequest, so the
 * caller acts while the card is still shown and is then told to close it. The account is read only
 * to decide whether the member is the reader.
 */
package so.rework.app.ui.screens.chat.commonUI

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.app_chat
import app.rendavan.desktop.desktop.generated.resources.app_contacts
import app.rendavan.desktop.desktop.generated.resources.email
import com.ninefolders.hd3.domain.entity.AccountEntity
import com.ninefolders.hd3.domain.entity.ChatMemberEntity
import com.ninefolders.hd3.domain.extension.emailName
import org.jetbrains.compose.resources.stringResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.theme.RendaVanTheme

/**
 * A member's card at [offset]: avatar, name and address, and the ways to reach them: a direct
 * message (not offered for the reader), a mail, their contact. Each choice closes the card.
 */
@Composable
fun ChatUserDetailPopup(
    currentAccount: AccountEntity,
    offset: IntOffset,
    member: ChatMemberEntity,
    onClick: () -> Unit,
    onDirectMessage: () -> Unit,
    onSendMail: () -> Unit,
    onContact: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // With focusable set to true the popup can take keyboard focus. onDismissRequest is the same
    // lambda that every action calls after its own callback, so every way of closing the card goes
    // through one place.
    Popup(offset = offset, onDismissRequest = onDismissRequest, properties = PopupProperties(focusable = true)) {
        Column(
            modifier = Modifier
                .width(260.dp)
                .background(Color.White, RendaVanTheme.shapes.large)
                .border(1.dp, RendaVanTheme.colorScheme.secondaryButtonBorder, RendaVanTheme.shapes.large)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clicking the avatar calls onClick alone and does not dismiss, unlike the actions
                // below, so the card stays open.
                ChatUserAvatarView(modifier = Modifier.size(48.dp), chatMember = member) { onClick() }
                Column {
                    // The heading comes from emailName applied to the member's name and address,
                    // with the raw address shown beneath it in the secondary colour.
                    Text(emailName(member.name, member.email), style = RendaVanTheme.typography.titleSmall, color = RendaVanTheme.colorScheme.primaryText)
                    Text(member.email, style = RendaVanTheme.typography.labelMedium, color = RendaVanTheme.colorScheme.secondaryText)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (!member.email.equals(currentAccount.emailAddress, ignoreCase = true)) {
                    DetailAction(Icons.AutoMirrored.Outlined.Chat, stringResource(Res.string.app_chat)) { onDirectMessage(); onDismissRequest() }
                }
                DetailAction(Icons.Outlined.Email, stringResource(Res.string.email)) { onSendMail(); onDismissRequest() }
                DetailAction(Icons.Outlined.Person, stringResource(Res.string.app_contacts)) { onContact(); onDismissRequest() }
            }
        }
    }
}

/**
 * One clickable column with the icon over its label. The label is also the icon's content
 * description, so assistive tools read the same word that is shown.
 */
@Composable
private fun DetailAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.handMouseClickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, tint = RendaVanTheme.colorScheme.secondaryText)
        Text(label, style = RendaVanTheme.typography.labelSmall, color = RendaVanTheme.colorScheme.secondaryText)
    }
}
