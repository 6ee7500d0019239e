/*
 * Lists the three languages the UI offers, each pairing a Locale with a string resource for its
 * label. Any entry can be turned into a dropdown option keyed by its Locale.
 */
package so.rework.app.ui.model

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.english
import app.rendavan.desktop.desktop.generated.resources.japanese
import app.rendavan.desktop.desktop.generated.resources.korean

import java.util.Locale

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

import so.rework.app.ui.components.dropdowns.DropDownOption

enum class LanguageOptions(
    val value: Locale,
    val displayName: StringResource
) {
    English(Locale.ENGLISH, Res.string.english),
    Korean(Locale.KOREAN, Res.string.korean),
    Japanese(Locale.JAPANESE, Res.string.japanese);

    /**
     * Resolves the label through getString, so it has to run in a coroutine. The selected value is
     * the Locale itself, not the label text.
     */
    suspend fun toDropDownItem(): DropDownOption<Locale> = DropDownOption(value, getString(displayName))
}
