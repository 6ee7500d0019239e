/*
 * Draws the two kinds of row in the personal contacts tab: an account header that expands or
 * collapses its folders, and an indented folder row that selects that folder. The caller owns the
 * expanded and selected state and passes it in; the rows never change it and only report clicks
 * through their callbacks.
 */
package so.rework.app.ui.screens.contacts.drawer.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.dock_people
import org.jetbrains.compose.resources.painterResource
import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.model.contacts.ContactAccountFolder
import so.rework.app.ui.model.contacts.PersonalContactFolder
import so.rework.app.ui.theme.RendaVanTheme

/** An account's header in the personal tab: a click opens or closes its folders. */
@Composable
fun AccountFolderItemView(folder: ContactAccountFolder, onToggle: () -> Unit) {
    // The click modifier comes before the padding, so the padding is part of the clickable area;
    // the 40dp minimum height keeps one-line rows the same height.
    Row(
        modifier = Modifier.defaultMinSize(minHeight = 40.dp).fillMaxWidth()
            .handMouseClickable { onToggle() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow reflects the model's isExpanded value, so it only changes once the caller
        // updates the folder after onToggle.
        FolderExpandIcon(folder.isExpanded)
        Spacer(Modifier.width(16.dp))
        // An account with no email address gets an empty label instead of a null text.
        Text(
            text = folder.accountEmailAddress.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = RendaVanTheme.typography.labelLarge,
            color = RendaVanTheme.colorScheme.contactFolderUnselected,
        )
    }
}

/** A personal contacts folder under its account, with its contact count. */
@Composable
fun PersonalFolderItemView(folder: PersonalContactFolder, selected: Boolean, onSelect: (PersonalContactFolder) -> Unit) {
    // One colour tints both the icon and the name, so the two always change together when the
    // selection changes.
    val color = if (selected) RendaVanTheme.colorScheme.contactFolderSelected else RendaVanTheme.colorScheme.contactFolderUnselected
    Row(
        modifier = Modifier.defaultMinSize(minHeight = 40.dp).fillMaxWidth()
            .handMouseClickable { onSelect(folder) }
            .padding(start = 32.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(Res.drawable.dock_people), contentDescription = null, modifier = Modifier.size(24.dp), tint = color)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the name all the width left over, so a long name is cut with an
        // ellipsis and the count stays at the right edge.
        Text(folder.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = RendaVanTheme.typography.labelLarge, color = color)
        // A zero count shows no number at all.
        if (folder.count > 0) {
            Text(folder.count.toString(), style = RendaVanTheme.typography.labelLarge, color = RendaVanTheme.colorScheme.contactFolderSelected)
        }
    }
}
