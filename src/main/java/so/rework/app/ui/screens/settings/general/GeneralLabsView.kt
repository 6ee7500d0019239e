/*
 * Renders a labs settings screen that reads state flows from GeneralLabsComponent and writes the
 * user's choices back through its setter methods. GeneralLabsView collects showChatSetting and
 * always shows the logging section. It adds the chat section only when that flag is true.
 * LoggingSettingView offers every LoggingLevel entry in a dropdown, and chatSettingView binds a
 * switch to chatEnabled. Each view recomposes when its collected flow changes, so the controls
 * show what the component last published rather than keeping their own selection.
 */
package so.rework.app.ui.screens.settings.general

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.logging
import app.rendavan.desktop.desktop.generated.resources.logging_level
import app.rendavan.desktop.desktop.generated.resources.app_chat
import app.rendavan.desktop.desktop.generated.resources.use_chat
import app.rendavan.desktop.desktop.generated.resources.value_colon

import com.ninefolders.hd3.domain.logging.LoggingLevel

import org.jetbrains.compose.resources.stringResource

import so.rework.app.extension.toUiString
import so.rework.app.ui.components.column.OxScrollableColumn
import so.rework.app.ui.components.dropdowns.OxDropdownMenuItem
import so.rework.app.ui.components.dropdowns.OxExposedDropdownMenuBox
import so.rework.app.ui.components.switchs.OxSwitch
import so.rework.app.ui.theme.RendaVanTheme

@Composable
fun GeneralLabsView(
    component: GeneralLabsComponent,
) {
    // Reading the flag through the delegate ties recomposition of this view to it, so the chat
    // section appears or disappears as the component changes the value.
    val showChatSetting by component.showChatSetting.collectAsState()
    OxScrollableColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Res.string.logging),
                style = RendaVanTheme.typography.settingSection
            )
            LoggingSettingView(component)
            // When false, neither the chat heading nor chatSettingView is composed, so chatEnabled
            // is not collected while the section is hidden.
            if (showChatSetting) {
                Text(
                    text = stringResource(Res.string.app_chat),
                    style = RendaVanTheme.typography.settingSection
                )
                chatSettingView(component)
            }
        }

    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoggingSettingView(component: GeneralLabsComponent) {
    val loggingLevel by component.loggingLevel.collectAsState()
    // With maxItemsInEachRow = 2, the label and dropdown share one row at equal 1f weights. For
    // example, a 408dp row minus 8dp spacing gives each 200dp.
    FlowRow(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        // The logging_level string is passed as the argument of the value_colon format. End
        // alignment pushes the label against the dropdown beside it.
        Text(
            text = stringResource(Res.string.value_colon, stringResource(Res.string.logging_level)),
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign = TextAlign.End)
        )
        OxExposedDropdownMenuBox(
            modifier = Modifier.weight(1f),
            value = loggingLevel.toUiString(),
        ) {
            // it is the box's dismiss callback. rememberUpdatedState makes the item click handlers
            // call the latest callback passed in on recomposition.
            val onDismiss by rememberUpdatedState(it)
            // Items follow the enum's declaration order. A click sets the level before closing the
            // menu.
            LoggingLevel.entries.forEach { level ->
                OxDropdownMenuItem(
                    text = level.toUiString(),
                    onClick = {
                        component.setLoggingLevel(level)
                        onDismiss()
                    },
                    // the current level is marked with a check icon
                    trailingIcon = if (level == loggingLevel) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else null
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun chatSettingView(
    component: GeneralLabsComponent
) {
    // Collecting here means the switch position always reflects the component's value rather than
    // local state.
    val chatEnabled by component.chatEnabled.collectAsState()
    FlowRow(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = 2
    ) {
        Text(
            text = stringResource(Res.string.use_chat),
            modifier = Modifier
                .weight(weight = 1f)
                .align(Alignment.CenterVertically),
            style = RendaVanTheme.typography.settingItem.copy(textAlign =  TextAlign.End),
        )
        // fill = false lets the switch keep its own width inside its half of the row instead of
        // stretching. The checked value comes only from chatEnabled, so the shown position follows
        // whatever the component publishes after setChatEnabled.
        OxSwitch(
            checked = chatEnabled,
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .align(Alignment.CenterVertically),
            onCheckedChange = {
                component.setChatEnabled(it)
            })
    }
}
