/*
 * Lays out the company contacts pane: a row with an optional folder column beside a
 * list-and-detail surface, with a fading folder popup and a 300 dp drawer column layered on top.
 * Two booleans fixed at construction decide what shows. One shared MutableState of DrawerValue is
 * handed to the folder, popup and drawer content, so all three read and change the same open or
 * closed value.
 */
package so.rework.app.ui.screens.contacts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import so.rework.app.ui.screens.contacts.details.ContactDetailComponent
import so.rework.app.ui.screens.contacts.drawer.NavigationCompanyDrawerComponent
import so.rework.app.ui.screens.contacts.list.ContactListComponent
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Holds the visibility flags and components as vals, and invoke reads them on each composition, so
 * showing or hiding a part needs a new instance with new flag values.
 */
internal class CompanyContactsPaneBoxContent(
    private val drawerMenuVisible: Boolean,
    private val menuVisible:Boolean,
    private val isFolderPopupMenuState: MutableState<DrawerValue>,
    private val drawerComponent: NavigationCompanyDrawerComponent,
    private val listComponent: ContactListComponent,
    private val detailComponent: ContactDetailComponent
){

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Runs in the caller's BoxWithConstraintsScope, so the trailing 300 dp Row becomes a
        // sibling of the Box in that scope and is drawn above it.
        with(scope) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(RendaVanTheme.colorScheme.mainContainerBackground),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    AnimatedVisibility(
                        visible = menuVisible,
                        content = RowAnimatedFolderContent(isFolderPopupMenuState, drawerComponent)
                    )

                    // weight(1f) gives this surface all the width the folder column leaves, so the
                    // list grows when menuVisible is false, and the end padding keeps 16 dp clear
                    // at the right.
                    Surface(
                        modifier = Modifier
                            .fillMaxHeight()
                            .background(RendaVanTheme.colorScheme.mainContainerBackground)
                            .wrapContentWidth()
                            .weight(1f)
                            .padding(end = 16.dp),
                        content = ContactListAndDetailContent(listComponent, detailComponent)
                    )
                }

                // Declared after the Row inside the Box, so the popup draws over the folder column
                // and the list while drawerMenuVisible is true.
                AnimatedVisibility(
                    visible = drawerMenuVisible,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = FolderPopupAnimatedContent(isFolderPopupMenuState)
                )
            }
            // The same drawerMenuVisible flag as the popup drives this drawer, but it uses
            // AnimatedVisibility's default transitions rather than a plain fade.
            Row(
                modifier = Modifier.width(300.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                AnimatedVisibility(
                    visible = drawerMenuVisible,
                    content = DrawerMenuAnimatedContent(drawerComponent, isFolderPopupMenuState),
                )
            }
        }
    }

}
