package so.rework.app.ui.screens.settings.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import com.ninefolders.hd3.domain.locale.AiLanguage
import so.rework.app.ui.components.dropdowns.DropDownOption

/**
 * The AI language menu's items; a pick stores the language and closes the menu.
 */
@Composable
fun AiLanguageMenu(
    component: AiLabsComponent,
    selectedLanguage: DropDownOption<AiLanguage>?,
    onDismiss: () -> Unit,
) {
    AiLanguageMenuItems(component, rememberUpdatedState(selectedLanguage), onDismiss)
}
