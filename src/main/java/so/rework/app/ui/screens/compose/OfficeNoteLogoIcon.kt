/*
 * Holds a composable lambda that draws the ic_officenote_logo drawable as a 32 dp Material 3 Icon,
 * fitting a @Composable () -> Unit slot.
 */
package so.rework.app.ui.screens.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_officenote_logo
import app.rendavan.desktop.desktop.generated.resources.office_note
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Unlike the 16 dp icons, this one is announced: its description is resolved from the office_note
 * string resource on each composition, and Color.Unspecified keeps the logo's own colors.
 */
private val officeNoteLogoIcon: @Composable () -> Unit =
    {
        Icon(
            painter = painterResource(Res.drawable.ic_officenote_logo),
            contentDescription = stringResource(Res.string.office_note),
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified,
        )
    }
