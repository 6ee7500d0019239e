/*
 * Shows a fixed-size desktop dialog for creating a calendar from a name and a color. The dialog
 * view reads the name, color, create-enabled flag and loading flag from the component's state
 * flows. It hands them down as plain values to a header row and a bottom button bar. Edits and
 * clicks go back up as callbacks to the component's methods, and the new state flows back down on
 * recomposition. A translucent loading overlay and the component's user-action dialog sit beside
 * the main layout.
 */
package so.rework.app.ui.screens.calendar.drawer.CalendarCreator

import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberDialogState
import org.jetbrains.compose.resources.stringResource

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.cancel
import app.rendavan.desktop.desktop.generated.resources.calendar
import app.rendavan.desktop.desktop.generated.resources.create

import so.rework.app.ui.components.base.LoadingView
import so.rework.app.ui.components.buttons.OxPrimaryButton
import so.rework.app.ui.components.buttons.OxSecondaryButton
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.screens.base.view.UserActionDialogView
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarColorPickerButton
import so.rework.app.ui.screens.calendar.drawer.calendarEditor.CalendarCreatorComponent
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.RendaVanThemePreview
import so.rework.app.ui.windows.OxDialogWindow

/**
 * Closing the window goes through the same dismiss handler as the Cancel button, so both exits
 * behave alike.
 */
@Composable
fun CalendarCreatorDialog(
    component: CalendarCreatorComponent
) {
    OxDialogWindow(
        onCloseRequest = { component.onDismissClicked() },
        state = rememberDialogState(size = windowSize),
        title = stringResource(Res.string.calendar),
        resizable = false,
    ) {
        CalendarCreatorView(component)
    }
}

/**
 * Fixed window size passed to rememberDialogState; because the dialog is created with resizable
 * set to false, the user cannot change it.
 */
private val windowSize = DpSize(480.dp, 182.dp)

@Composable
fun CalendarCreatorView(
    component: CalendarCreatorComponent
) {
    // collectAsState subscribes to each component flow and recomposes this view whenever one
    // emits, so the fields below always show the component's latest values.
    val calendarFolderName = component.calendarName.collectAsState()
    val folderColor = component.calendarColor.collectAsState()
    val canCreate = component.canCreate.collectAsState()
    val loadingState = component.loadingState.collectAsState()

    // The bottom bar is laid out by Scaffold, and the content padding it supplies keeps the header
    // from being drawn underneath that bar.
    Scaffold(
        containerColor = RendaVanTheme.colorScheme.mainContainerBackground,
        bottomBar = {
            CalendarCreatorBottomAppBar(
                canCreate = canCreate.value,
                onCreate = { component.onCreateCalendarFolder() },
                onCancel = { component.onDismissClicked() }
            )
        },
    ) { contentPadding ->
        BoxWithConstraints(Modifier.padding(contentPadding)) {
            CalendarCreatorHeaderView(
                calendarName = calendarFolderName.value,
                calendarColor = folderColor.value,
                loadingState = loadingState.value,
                onNameChange = component::onCalendarNameChanged,
                onColorChange = component::onCalendarColorChanged,
            )
        }
    }
    // Drawn only while the component reports loading, as a black scrim at 30 percent alpha behind
    // the loading indicator.
    if (loadingState.value) {
        LoadingView(
            Modifier.background(Color.Black.copy(alpha = 0.3f)),
        )
    }

    // Receives the whole component, so any prompt it shows is driven by that component's state
    // rather than by this view.
    UserActionDialogView(component)
}

/**
 * Stateless bar: it only renders the flag and forwards clicks, leaving every decision to the
 * caller.
 */
@Composable
private fun CalendarCreatorBottomAppBar(
    canCreate: Boolean,
    onCreate: () -> Unit,
    onCancel: () -> Unit,
) {
    BottomAppBar(
        modifier = Modifier.height(78.dp),
        containerColor = RendaVanTheme.colorScheme.dialogButtonsBackground,
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(38.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The weighted spacer takes all width left over, pushing Cancel and Create to the
            // right edge with 8 dp between them.
            Spacer(modifier = Modifier.weight(1f))
            OxSecondaryButton(
                onClick = onCancel,
                text = stringResource(Res.string.cancel),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // While canCreate is false the button is disabled, so onCreate cannot fire until the
            // component allows it.
            OxPrimaryButton(
                onClick = onCreate,
                text = stringResource(Res.string.create),
                enabled = canCreate,
            )
        }
    }
}

/**
 * Fully controlled row: it holds no state of its own and shows only the name and color it is
 * given.
 */
@Composable
internal fun CalendarCreatorHeaderView(
    calendarName: String,
    calendarColor: Int,
    loadingState: Boolean,
    onNameChange: (String) -> Unit,
    onColorChange: (Int) -> Unit,
) {
    Row(
        Modifier.height(40.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each keystroke is passed to onNameChange, and the field then shows whatever name comes
        // back, so the component can reject or rewrite input; weight 1f gives it all width the
        // color button leaves.
        OxOutlinedTextField(
            value = calendarName,
            onValueChange = onNameChange,
            modifier = Modifier.weight(1f),
            textStyle = RendaVanTheme.typography.bodyMedium,
            placeholder = { Text(stringResource(Res.string.calendar)) },
        )
        CalendarColorPickerButton(
            loadingState = loadingState,
            selectedColor = calendarColor,
            onColorChange = onColorChange,
        )
    }
}


@Preview
@Composable
private fun Preview(
) {
    RendaVanThemePreview {
    }
}
