/*
 * Adds a checkbox row to a dialog. Checking it starts the suspend generator once and shows a
 * loading text, the signature or a "none" text. All state lives in Compose MutableState fields of
 * this object. It therefore survives recomposition, and the caller must read check and aiSignature
 * from the same instance it passed to the dialog.
 */
package so.rework.app.ui.screens.base.view.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_signature_capture
import app.rendavan.desktop.desktop.generated.resources.ai_signature_none
import app.rendavan.desktop.desktop.generated.resources.loading
import com.rework.foundation.model.ai.AiSignature
import org.jetbrains.compose.resources.stringResource
import so.rework.app.ui.components.buttons.OxCheckbox
import so.rework.app.ui.model.DialogAdditionalView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The "add to Important" dialog's option to keep the sender's signature: when checked, [generate]
 * asks the AI service for it once and the result is shown. [check] and [aiSignature] are read
 * after the dialog closes.
 */
class AddImportantSenderDialogView(private val generate: suspend () -> AiSignature?) : DialogAdditionalView {
    /**
     * The mutable state is kept private and exposed read-only as State, so only this view changes
     * the checkbox.
     */
    private val _check = mutableStateOf(false)
    val check: State<Boolean> = _check

    /**
     * This is null both before generation and when generate returned null; the generated flag
     * tells the two cases apart.
     */
    private val _aiSignature = mutableStateOf<AiSignature?>(null)
    val aiSignature: State<AiSignature?> = _aiSignature

    /**
     * This is set only after generate returns. Unchecking and checking again then reuses the
     * stored result and does not call the generator a second time.
     */
    private val generated = mutableStateOf(false)

    @Composable
    override fun view(onConfirm: () -> Unit) {
        Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clicking anywhere in the row toggles the checkbox, in addition to the checkbox's own
            // callback.
            Row(
                modifier = Modifier.clickable { _check.value = !_check.value },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OxCheckbox(checked = _check.value, onCheckedChange = { _check.value = it })
                Text(stringResource(Res.string.ai_signature_capture), style = RendaVanTheme.typography.bodyMedium)
            }
            // The LaunchedEffect enters the composition each time the box is checked, and leaves
            // it, which cancels it, when the box is unchecked. If the box is unchecked while
            // generate is still suspended, generated stays false, and the next check calls
            // generate again.
            if (_check.value) {
                LaunchedEffect(Unit) {
                    if (!generated.value) {
                        _aiSignature.value = generate()
                        generated.value = true
                    }
                }
                // While generation is pending this shows the loading text. After it, the text is
                // the signature or, when none came back, the "none" string.
                val text = when {
                    !generated.value -> stringResource(Res.string.loading)
                    else -> _aiSignature.value?.text ?: stringResource(Res.string.ai_signature_none)
                }
                Text(text, style = RendaVanTheme.typography.labelSmall)
            }
        }
    }
}
