/*
 * Provides the two building blocks of the recurrence editor's rows: a labelled row, and a number
 * field that accepts digits only.
 */
package so.rework.app.ui.screens.calendar.editor.section.customRecurrence

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import so.rework.app.ui.components.edittext.OxOutlinedTextField
import so.rework.app.ui.theme.RendaVanTheme

/** A labelled row of the custom recurrence editor. */
@Composable
fun CustomRecurrenceSection(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has a fixed 96 dp width, so the controls of stacked sections start in one
        // column.
        Text(label, Modifier.width(96.dp), style = RendaVanTheme.typography.labelMedium)
        content()
    }
}

/** A short number field: it shows what is typed (emptied too), the caller takes the numbers it accepts. */
@Composable
fun CustomRecurrenceTextField(value: String, onValueChange: (String) -> Unit) {
    // Keyed on value, so a new value from the caller resets the text. Otherwise the text keeps
    // what was typed, even input the caller refused, such as an empty field or 0.
    var text by remember(value) { mutableStateOf(value) }
    OxOutlinedTextField(
        value = text,
        onValueChange = { if (it.all(Char::isDigit)) { text = it; onValueChange(it) } },
        modifier = Modifier.width(72.dp),
        textStyle = RendaVanTheme.typography.bodyMedium,
        placeholder = {},
    )
}
