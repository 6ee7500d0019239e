/*
 * Renders one dropdown entry per language option and puts a check beside the selected one. A click
 * calls the dismiss callback first, then sets that option's language on the component.
 */
package so.rework.app.ui.screens.settings.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.ninefolders.hd3.domain.locale.AiLanguage
import so.rework.app.ui.components.dropdowns.DropDownOption
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem

@Composable
internal fun AiLanguageMenuItems(
    component: AiLabsComponent,
    languageName: State<DropDownOption<AiLanguage>?>,
    onDismiss: () -> Unit
) {
    // Going through rememberUpdatedState lets the click lambdas call the onDismiss from the latest
    // recomposition, not the one captured first.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    component.languageOptions.forEach { option ->
        OxDropdownMenuItem(
            text = option.optionName,
            onClick = {
                currentOnDismiss()
                component.setAiLanguage(option.value)
            },
            // Only the currently selected language shows the check icon
            trailingIcon = if (option.optionName == languageName.value?.optionName) {
                // The selection is matched by optionName text rather than by value, so options
                // that share a name would all show the check.
                ComposableSingletonsAiLabsView.languageCheckIcon
            } else {
                null
            }
        )
    }
}
