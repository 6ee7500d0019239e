/*
 * Describes one dialog as an immutable value: title, body text, optional icon and extra view,
 * button labels and behavior flags. By default it shows OK and Cancel, can be cancelled, is not
 * modal and focuses the primary button.
 */
package so.rework.app.ui.model

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.loading
import app.rendavan.desktop.desktop.generated.resources.ok

import org.jetbrains.compose.resources.StringResource

data class DialogInfo(
    val title: StringValue?,
    val text: StringValue?,
    val icon: DrawableValue? = null,
    val positive: StringResource? = Res.string.ok,
    val negative: StringResource? = Res.string.cancel,
    val cancelable: Boolean = true,
    val modal: Boolean = false,
    val focusPrimaryButton: Boolean = true,
    val additionalView: DialogAdditionalView? = null,
) {
    companion object {
        /**
         * Shared preset with only a loading title: positive is null, so there is no confirm
         * button, while negative keeps its Cancel default.
         */
        val loading =
            DialogInfo(
                title = StringValue(Res.string.loading),
                text = null,
                icon = null,
                positive = null,
                modal = false,
            )
    }
}
