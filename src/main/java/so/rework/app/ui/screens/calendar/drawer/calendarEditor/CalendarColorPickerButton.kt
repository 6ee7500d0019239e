/*
 * Supplies the fixed list of calendar colours and a button that picks one of them. calendarColors
 * turns each colour-map key into an opaque ARGB Int. For a key "#3366CC", the prefix is dropped,
 * the hex is parsed and the alpha byte is set, giving 0xFF3366CC. CalendarColorPickerButton lays
 * the colours out in a dropdown and reports the chosen one through onColorChange.
 */
package so.rework.app.ui.screens.calendar.drawer.calendarEditor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ninefolders.hd3.domain.platform.colorMaps
import so.rework.app.ui.components.buttons.OxOutlinedButton
import so.rework.app.ui.components.dropdowns.OxDropdownMenu

/** The colours a calendar may take (ARGB). */
val calendarColors: List<Int> = colorMaps.keys.map { (0xFF000000 or it.removePrefix("#").toLong(16)).toInt() }

/** A swatch of [selectedColor] that opens the calendar colours; disabled while loading. */
@Composable
fun CalendarColorPickerButton(loadingState: Boolean, selectedColor: Int, onColorChange: (Int) -> Unit) {
    // The menu's open state lives in the button; picking a colour or dismissing the menu closes
    // it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // While loading, the button is disabled, so the menu cannot open and the colour cannot
        // change during a request.
        OxOutlinedButton(onClick = { expanded = true }, Modifier.testTag("calendarColor"), enabled = !loadingState) {
            Box(Modifier.size(16.dp).background(Color(selectedColor), CircleShape))
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        }
        OxDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Swatches come four per row, so 10 colours fill rows of 4, 4 and 2.
            calendarColors.chunked(4).forEach { row ->
                Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The swatch equal to selectedColor gets a black ring. The others get a
                    // transparent ring of the same width, so every swatch keeps the same size.
                    row.forEach { color ->
                        Box(
                            Modifier.size(24.dp)
                                .background(Color(color), CircleShape)
                                .border(2.dp, if (color == selectedColor) Color.Black else Color.Transparent, CircleShape)
                                .clickable { expanded = false; onColorChange(color) }
                        )
                    }
                }
            }
        }
    }
}
