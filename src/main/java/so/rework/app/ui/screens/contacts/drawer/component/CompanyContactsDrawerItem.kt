/*
 * Draws the rows of a contacts drawer: folder rows that report a selection, root rows that toggle
 * expansion, and indented label rows that report a selection. Each row is a clickable Row at least
 * 40dp tall, holding an icon, a 16dp gap, a single-line title that takes the remaining width, and
 * a count shown only when it is positive. The caller owns all state, such as which item is
 * selected, whether a root is expanded and the counts, and passes it in. The rows hand clicks back
 * through the onSelect or onToggle callbacks and keep nothing themselves.
 */
package so.rework.app.ui.screens.contacts.drawer.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.chevron_down
import app.rendavan.desktop.desktop.generated.resources.chevron_right
import app.rendavan.desktop.desktop.generated.resources.filter_option_no_category
import app.rendavan.desktop.desktop.generated.resources.nav_category

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.handMouseClickable
import so.rework.app.ui.model.contacts.CompanyContactFolderWithLabel
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Folder row that passes its own folder to onSelect. folder.iconRes and folder.titleStringResource
 * are force-unwrapped, so a folder with either one null throws during composition.
 */
@Composable
fun CompanyContactFolderDrawerItemView(
    modifier: Modifier = Modifier,
    folder: CompanyContactFolderWithLabel,
    selected: Boolean,
    showDivider: Boolean,
    contactCount: Int,
    onSelect: (CompanyContactFolderWithLabel) -> Unit,
    selectedColor: Color = RendaVanTheme.colorScheme.contactFolderSelected,
    unSelectedColor: Color = RendaVanTheme.colorScheme.contactFolderUnselected,
) {
    Column(
        modifier = modifier,
    ) {
        // This spacer and the divider at the bottom both depend on showDivider, so a divided
        // folder gets 16dp of space above it and a line below it.
        if (showDivider) {
            Spacer(modifier = Modifier.height(16.dp))
        }
        Row(
            modifier =
            Modifier
                .defaultMinSize(minHeight = 40.dp)
                .fillMaxWidth()
                .handMouseClickable {
                    onSelect(folder)
                }.padding(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon tint and the title color both switch on selected, so the whole row changes
            // color together.
            Icon(
                painter = painterResource(folder.iconRes!!),
                contentDescription = "Company Contact Folder",
                modifier = Modifier.size(24.dp),
                tint = if (selected) selectedColor else unSelectedColor,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) lets the title take all the width left after the icon and the count. A
            // long name is cut with an ellipsis on one line, and the count stays pinned at the
            // right edge.
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(folder.titleStringResource!!),
                color = if (selected) selectedColor else unSelectedColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RendaVanTheme.typography.labelLarge,
            )
            // The count appears only when it is positive. For example, 0 shows nothing and 12
            // shows "12". It is always drawn in selectedColor, whether or not the row is selected.
            if (contactCount > 0) {
                Text(
                    modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                    text = contactCount.toString(),
                    color = selectedColor,
                    style = RendaVanTheme.typography.labelLarge,
                )
            }
        }
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            )
        }
    }
}

/**
 * Root row that calls onToggle instead of passing a folder, and shows a chevron in place of the
 * folder icon. Unlike the folder row, showDivider adds only the divider below, with no spacer
 * above. Only titleStringResource is force-unwrapped here, so a null iconRes is allowed.
 */
@Composable
fun CompanyContactFolderDrawerRootItemView(
    modifier: Modifier = Modifier,
    folder: CompanyContactFolderWithLabel,
    selected: Boolean,
    showDivider: Boolean,
    contactCount: Int,
    onToggle: () -> Unit,
    expanded: Boolean,
    selectedColor: Color = RendaVanTheme.colorScheme.contactFolderSelected,
    unSelectedColor: Color = RendaVanTheme.colorScheme.contactFolderUnselected,
) {
    Column(modifier = modifier) {
        Row(
            modifier =
            Modifier
                .defaultMinSize(minHeight = 40.dp)
                .fillMaxWidth()
                .handMouseClickable {
                    onToggle()
                }.padding(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The chevron reflects the expanded flag given by the caller. The row never flips this
            // flag itself, so onToggle must change the caller's state for the chevron to change.
            FolderExpandIcon(expanded)
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(folder.titleStringResource!!),
                color = if (selected) selectedColor else unSelectedColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RendaVanTheme.typography.labelLarge,
            )
            if (contactCount > 0) {
                Text(
                    modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                    text = contactCount.toString(),
                    color = selectedColor,
                    style = RendaVanTheme.typography.labelLarge,
                )
            }
        }
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            )
        }
    }
}

/**
 * Label row with a 32dp start inset, twice the folder inset, so labels sit visually under a root.
 * Its count comes from label.count rather than from a separate parameter.
 */
@Composable
fun LabelItemView(
    modifier: Modifier = Modifier,
    label: CompanyContactFolderWithLabel,
    isNoCategory: Boolean,
    selected: Boolean,
    onSelect: (CompanyContactFolderWithLabel) -> Unit,
    selectedColor: Color = RendaVanTheme.colorScheme.contactFolderSelected,
    unSelectedColor: Color = RendaVanTheme.colorScheme.contactFolderUnselected,
) {
    Column(
        modifier = modifier,
    ) {
        Row(
            modifier =
            Modifier
                .defaultMinSize(minHeight = 40.dp)
                .fillMaxWidth()
                .handMouseClickable {
                    onSelect(label)
                }.padding(
                    start = 32.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon is always the category drawable. Its tint is the label's own labelColor
            // turned into a Compose Color, except for the no-category entry, which uses
            // unSelectedColor.
            Icon(
                painter = painterResource(Res.drawable.nav_category),
                contentDescription = "Company Contact Folder",
                modifier = Modifier.size(24.dp),
                tint = if (isNoCategory) unSelectedColor else Color(label.labelColor),
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The title color follows selection the same way as the folder rows. Only the text
            // source depends on isNoCategory.
            Text(
                modifier = Modifier.weight(1f),
                text =
                    if (isNoCategory) {
                        // The no-category entry shows a localized resource string and ignores
                        // label.name.
                        stringResource(Res.string.filter_option_no_category)
                    } else {
                        // A null name is shown as empty text, so the row still keeps its icon and
                        // count.
                        label.name ?: ""
                    },
                color = if (selected) selectedColor else unSelectedColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RendaVanTheme.typography.labelLarge,
            )
            // The same positive-only rule as the folder rows applies, so a label with count 0
            // shows no number.
            if (label.count > 0) {
                Text(
                    modifier = Modifier.wrapContentSize(Alignment.TopEnd),
                    text = label.count.toString(),
                    color = selectedColor,
                    style = RendaVanTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Shows a down chevron when expanded and a right chevron when collapsed. It uses the dock icon
 * tint, so it does not change color with selection.
 */
@Composable
fun FolderExpandIcon(expanded: Boolean) {
    Icon(
        painter =
            painterResource(
                if (expanded) Res.drawable.chevron_down else Res.drawable.chevron_right,
            ),
        contentDescription = "expanded",
        modifier = Modifier.size(24.dp),
        tint = RendaVanTheme.colorScheme.dockIconTint,
    )
}
