/*
 * Shared pieces of the contact lists: a full-size container whose background tells the detail pane
 * apart from a list, an empty-state message, and the name and job text of a list row. Each one is
 * stateless and takes everything it shows as parameters, with colours and type styles taken from
 * RendaVanTheme.
 */
package so.rework.app.ui.screens.contacts.list.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.menu_priority
import app.rendavan.desktop.desktop.generated.resources.no_contacts
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.screens.contacts.details.component.HorizontalDivider
import so.rework.app.ui.theme.RendaVanTheme

/** The area a contact list (or the detail) is drawn in; its children overlay each other. */
@Composable
fun ContactListContainer(
    modifier: Modifier,
    isDetail: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The Box places children at the top start, so they stack on each other; isDetail only chooses
    // the background.
    Box(
        modifier = modifier.fillMaxSize().background(
            if (isDetail) RendaVanTheme.colorScheme.mainContentsBackground else RendaVanTheme.colorScheme.listItemUnSelected
        ),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/** Says that a list is empty: an optional icon over [title] ("No contacts" when none is given). */
@Composable
fun ContactEmptyView(
    title: String? = null,
    icon: Painter? = null,
    isPickerMode: Boolean = false,
    hideBottomDivider: Boolean = isPickerMode,
) {
    // Picker mode shrinks the top padding from 64dp to 24dp and, since hideBottomDivider defaults
    // to isPickerMode, also hides the divider unless the caller says otherwise.
    Column(Modifier.fillMaxWidth().padding(top = if (isPickerMode) 24.dp else 64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The 8dp gap is added only with an icon, so a text-only view sits directly under the top
        // padding.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(64.dp), tint = RendaVanTheme.colorScheme.secondaryText)
            Spacer(Modifier.height(8.dp))
        }
        // A null title falls back to the no_contacts string resource.
        Text(
            text = title ?: stringResource(Res.string.no_contacts),
            modifier = Modifier.padding(16.dp),
            style = RendaVanTheme.typography.labelLarge.copy(color = RendaVanTheme.colorScheme.secondaryText),
        )
        if (!hideBottomDivider) {
            HorizontalDivider()
        }
    }
}

/** A contact row's name (with a star for a favourite) and its job line. */
@Composable
fun ContactInfoText(modifier: Modifier, name: String, jobInfo: String?, isFavorite: Boolean) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The name and the star share this row; the job line goes below it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long name shrink and end in an ellipsis without
            // stretching a short one, so the star stays right after the name.
            Text(
                text = name,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                style = RendaVanTheme.typography.labelLarge.copy(color = RendaVanTheme.colorScheme.font2F2F2F),
            )
            // Favourites get a small star after a 4dp gap, tinted with the highlight colour.
            if (isFavorite) {
                Spacer(Modifier.width(4.dp))
                Icon(painterResource(Res.drawable.menu_priority), contentDescription = "favorite", modifier = Modifier.size(14.dp), tint = RendaVanTheme.colorScheme.primaryHighlight)
            }
        }
        // A null or empty job line drops the second line, so that row is shorter.
        if (!jobInfo.isNullOrEmpty()) {
            Text(
                text = jobInfo,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = RendaVanTheme.typography.labelMedium.copy(color = RendaVanTheme.colorScheme.font666666),
            )
        }
    }
}
