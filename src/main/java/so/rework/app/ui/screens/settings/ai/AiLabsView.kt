/*
 * Renders the AI settings screen from an AiLabsComponent. It shows a language picker, then an
 * optional block of feature switches, then an optional block of per-service model pickers. Each
 * control reads its value from a component StateFlow collected with collectAsState, and sends user
 * changes back through a component method or a callback that forwards to one. Every block is a
 * FlowRow with at most two items per row, so a right-aligned label and its control share one row.
 * Hiding a setting must remove both items together, or the pairing of later rows shifts.
 */
package so.rework.app.ui.screens.settings.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_answer_model
import app.rendavan.desktop.desktop.generated.resources.ai_answer_model_doc_size
import app.rendavan.desktop.desktop.generated.resources.ai_extraction_model
import app.rendavan.desktop.desktop.generated.resources.ai_functions
import app.rendavan.desktop.desktop.generated.resources.ai_language
import app.rendavan.desktop.desktop.generated.resources.ai_model
import app.rendavan.desktop.desktop.generated.resources.ai_signature_model
import app.rendavan.desktop.desktop.generated.resources.ai_summary_model
import app.rendavan.desktop.desktop.generated.resources.show_information_in_ai_organize
import app.rendavan.desktop.desktop.generated.resources.use_ai_actions_refresh
import app.rendavan.desktop.desktop.generated.resources.use_ai_dashboard
import app.rendavan.desktop.desktop.generated.resources.use_ai_reply_dev
import app.rendavan.desktop.desktop.generated.resources.use_ai_search_reform
import app.rendavan.desktop.desktop.generated.resources.use_extraction_tracking
import app.rendavan.desktop.desktop.generated.resources.use_thread_view_in_dashboard
import app.rendavan.desktop.desktop.generated.resources.value_colon

import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.ninefolders.hd3.domain.locale.AiLanguage
import com.ninefolders.hd3.domain.platform.NxPatterns
import com.rework.foundation.model.ai.AiAnswerSetting
import com.rework.foundation.model.ai.AiModelName
import com.rework.foundation.model.ai.AiService

import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.dropdowns.OxExposedDropdownMenuBox
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.components.switchs.OxSwitch
import so.rework.app.ui.screens.base.view.UserProgressDialogView
import so.rework.app.ui.theme.RendaVanTheme

/**
 * Collects three flows that decide which sections appear; an emission from any of them recomposes
 * the whole screen body.
 */
@Composable
fun AiLabsView(
    component: AiLabsComponent,
) {
    val aiModelState by component.aiModelState.collectAsState()
    val showAiOption by component.showAiOption.collectAsState()
    val aiAnswerSetting by component.aiAnswerSetting.collectAsState()

    UserProgressDialogView(component)

    // Bottom padding is zero, so the last rows scroll to the window edge while the other three
    // sides keep 16dp.
    OxScrollableColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // This inner column adds another 16dp on each side, so settings sit 32dp from the left and
        // right edges in total.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The language row is always shown, whatever showAiOption and the model state hold.
            AiLanguage(component)

            // showAiOption gates the section header and the whole switch block; AiLabsOption then
            // applies its own per-switch conditions inside it.
            if (showAiOption) {
                Text(
                    text = stringResource(Res.string.ai_functions),
                    style = RendaVanTheme.typography.settingSection
                )

                AiLabsOption(component)
            }

            // The model section is shown only while the state isValid.
            if (aiModelState.isValid) {
                Text(
                    text = stringResource(Res.string.ai_model),
                    style = RendaVanTheme.typography.settingSection
                )

                // AiLabsModel gets plain values and lambdas rather than the component. Model and
                // document-count changes therefore reach the component only through these two
                // forwarding callbacks.
                AiLabsModel(
                    aiModelState,
                    aiAnswerSetting,
                    changeModel = { service, modelName ->
                        component.changeAiPromptModel(service, modelName)
                    },
                    changeNumberOfDoc = {
                        component.changeAnswerNumberOfDoc(it)
                    }
                )
            }
        }
    }
}

/**
 * Shows the current AI language in a dropdown by finding the entry in languageOptions whose value
 * equals the collected language.
 */
@Composable
fun AiLanguage(component: AiLabsComponent) {
    val language by component.language.collectAsState()
    val languageOptions = component.languageOptions
    // The lookup is keyed on language, so it reruns only when the collected language changes. If
    // no option matches, languageName is null.
    val languageName by remember(language) {
        derivedStateOf { languageOptions.find { language == it.value } }
    }

    // With maxItemsInEachRow = 2 and both children weighted 1f, the label and the dropdown each
    // take half of one row.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(
            8.dp,
            Alignment.Start
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        // The label is built by passing the ai_language string into the value_colon format. It is
        // end-aligned so the text sits next to the dropdown.
        Text(
            text = stringResource(
                resource = Res.string.value_colon,
                stringResource(Res.string.ai_language)
            ),
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )

        // A null match shows an empty field rather than failing.
        OxExposedDropdownMenuBox(
            modifier = Modifier.weight(1f),
            value = languageName?.optionName ?: "",
        ) {
            // The box passes its dismiss callback as it, so the menu can close itself after a
            // choice.
            AiLanguageMenu(
                component = component,
                selectedLanguage = languageName,
                onDismiss = it,
            )
        }
    }
}

/**
 * Collects eleven flows for the feature switches. Three more gates (showUseAiReply,
 * showUseAiSearchReform, showInformationAiOrganize) are read as plain properties, so they are
 * checked only when this function recomposes for another reason. Each switch shows one flow's
 * value and writes through its own setter. Each if-block emits a label and a switch, or neither,
 * so the two-per-row pairing holds whichever subset is visible.
 */
@Composable
fun AiLabsOption(component: AiLabsComponent) {
    val showUseForceAiSummaryAndOrganize by component.showUseForceAiSummaryAndOrganize.collectAsState()
    val showUseAiDashboard by component.showUseAiDashboard.collectAsState()
    val showAiReply by component.showAiReply.collectAsState()
    val showSearchReform by component.showSearchReform.collectAsState()
    val useInformationAiOrganize by component.useInformationAiOrganize.collectAsState()
    val useForceAiSummaryAndOrganize by component.useForceAiSummaryAndOrganize.collectAsState()
    val useAiDashboard by component.useAiDashboard.collectAsState()
    val showUseThreadViewInDashboard by component.showUseThreadViewInDashboard.collectAsState()
    val useThreadViewInDashboard by component.useThreadViewInDashboard.collectAsState()
    val showUseExtractionTracking by component.showUseExtractionTracking.collectAsState()
    val useExtractionTracking by component.useExtractionTracking.collectAsState()

    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(
            8.dp,
            Alignment.Start
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        // Visibility comes from the plain property showUseAiReply. The checked state comes from
        // the showAiReply flow, and a toggle calls setUseAiReply.
        if (component.showUseAiReply) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_ai_reply_dev)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            // weight(1f, false) lets the switch take up to half the row without being stretched to
            // fill it, while the label's plain weight(1f) fills its half.
            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = showAiReply,
                onCheckedChange = { component.setUseAiReply(it) },
            )
        }

        // Gated by a plain property. It reads showSearchReform and writes through
        // setUseShowSearchReform.
        if (component.showUseAiSearchReform) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_ai_search_reform)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = showSearchReform,
                onCheckedChange = { component.setUseShowSearchReform(it) },
            )
        }

        // The gate and the checked value come from two separate flows, so the switch can be hidden
        // while its stored value stays on.
        if (showUseForceAiSummaryAndOrganize) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_ai_actions_refresh)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = useForceAiSummaryAndOrganize,
                onCheckedChange = { component.setUseForceAiSummaryAndOrganize(it) },
            )
        }

        // The checked state comes from useAiDashboard, and a toggle calls setShowAiDashboard.
        if (showUseAiDashboard) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_ai_dashboard)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = useAiDashboard,
                onCheckedChange = { component.setShowAiDashboard(it) },
            )
        }

        // Gated by a plain property. It reads useInformationAiOrganize and writes through
        // setUpdateAiInfo.
        if (component.showInformationAiOrganize) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.show_information_in_ai_organize)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = useInformationAiOrganize,
                onCheckedChange = { component.setUpdateAiInfo(it) },
            )
        }

        // Both the gate and the checked state are collected flows, so this pair appears or
        // disappears as soon as showUseThreadViewInDashboard emits.
        if (showUseThreadViewInDashboard) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_thread_view_in_dashboard)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = useThreadViewInDashboard,
                onCheckedChange = { component.setUseThreadViewInDashboard(it) },
            )
        }

        // The last pair follows the same rule: the flow gates visibility, and
        // setUseExtractionTracking receives each toggle.
        if (showUseExtractionTracking) {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.use_extraction_tracking)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            OxSwitch(
                modifier = Modifier.weight(1f, false).align(Alignment.CenterVertically),
                checked = useExtractionTracking,
                onCheckedChange = { component.setUseExtractionTracking(it) },
            )
        }
    }
}

/**
 * Lays out one model picker per non-null service in aiModelState, and maps each row to an
 * AiService when reporting a change. The answer row also holds a document-count field whose parsed
 * integer goes to changeNumberOfDoc.
 */
@Composable
fun AiLabsModel(
    aiModelState: AiModelState,
    aiAnswerSetting: AiAnswerSetting,
    changeModel: (AiService, AiModelName) -> Unit,
    changeNumberOfDoc: (Int) -> Unit,
) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(
            8.dp,
            Alignment.Start
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        // A null service hides both its label and its picker, keeping later pairs aligned in the
        // two-column rows.
        aiModelState.summary?.also {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.ai_summary_model)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            // The current model name is passed as a string; the dropdown compares it with each
            // listed name to place the check mark.
            AiModelListView(aiModelState.summary.modelName.name) { modelName ->
                changeModel.invoke(AiService.Summary, modelName)
            }
        }

        aiModelState.extraction?.also {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.ai_extraction_model)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            AiModelListView(aiModelState.extraction.modelName.name) { modelName ->
                changeModel.invoke(AiService.Extraction, modelName)
            }
        }

        aiModelState.signature?.also {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.ai_signature_model)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            AiModelListView(aiModelState.signature.modelName.name) { modelName ->
                changeModel.invoke(AiService.Signature, modelName)
            }
        }

        aiModelState.answer?.also {
            Text(
                text = stringResource(
                    resource = Res.string.value_colon,
                    stringResource(Res.string.ai_answer_model)
                ),
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
            )

            // The answer picker reports AiService.LocalAnswer, not a service named after the row.
            AiModelListView(aiModelState.answer.modelName.name) { modelName ->
                changeModel.invoke(AiService.LocalAnswer, modelName)
            }

            // This spacer fills the left column of the next row. That pushes the document-count
            // Row into the right column, directly under the answer dropdown.
            Spacer(modifier = Modifier.weight(1f).align(Alignment.CenterVertically))

            // This remember has no key, so the field starts from aiAnswerSetting.numOfDocument at
            // first composition. A later change to aiAnswerSetting does not reset the text shown
            // here.
            var numOfDocument by remember { mutableStateOf(aiAnswerSetting.numOfDocument.toString()) }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(
                        resource = Res.string.value_colon,
                        stringResource(Res.string.ai_answer_model_doc_size)
                    ),
                    modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                    style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
                )

                // A fixed 8dp gap sits between the document-count label and the text field.
                Spacer(modifier = Modifier.width(8.dp))

                OxOutlinedTextField(
                    value = numOfDocument,
                    onValueChange = {
                        // Only non-blank numeric input is accepted
                        if (NxPatterns.NUMBER_REGEX.matches(it) && it.isNotBlank()) {
                            // The trimmed text is stored. Any rejected edit leaves the previous
                            // text in place, so deleting the only digit of "3" keeps "3" shown,
                            // because the empty result is blank.
                            numOfDocument = it.trim()
                            // The callback fires only when the text parses as an Int. Text beyond
                            // Int range, such as 99999999999, returns null from toIntOrNull: the
                            // field shows it, but the setting is not changed.
                            it.trim().toIntOrNull()?.let(changeNumberOfDoc)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Declared on FlowRowScope so it can take weight(1f) and fill its half of a two-item row. The
 * dropdown is 440dp wide and lists every AiModelName.fullModel entry.
 */
@Composable
fun FlowRowScope.AiModelListView(
    value: String,
    onChange: (AiModelName) -> Unit,
) {
    OxExposedDropdownMenuBox(
        modifier = Modifier.weight(1f),
        menuWidth = 440.dp,
        value = value,
    ) {
        // rememberUpdatedState keeps the item click handlers pointing at the latest dismiss
        // callback the box supplies.
        val onDismiss by rememberUpdatedState(it)
        // The name-sorted model list is computed once and kept across recompositions of the menu
        // content.
        val fullModel = remember {
            derivedStateOf { AiModelName.fullModel.sortedBy { it.name } }
        }
        // Each item closes the menu before reporting the chosen model. An item gets a check icon
        // only when its name equals value, the name of the current model.
        fullModel.value.forEach { modelName ->
            OxDropdownMenuItem(
                text = modelName.name,
                onClick = {
                    onDismiss()
                    onChange.invoke(modelName)
                },
                trailingIcon = if (value == modelName.name) {
                    {
                        Icon(
                            imageVector = Lucide.Check,
                            modifier = Modifier.size(18.dp),
                            contentDescription = "Selected"
                        )
                    }
                } else {
                    // A null trailing icon leaves unselected items without any icon.
                    null
                }
            )
        }
    }
}
