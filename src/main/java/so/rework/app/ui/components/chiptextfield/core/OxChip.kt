package so.rework.app.ui.components.chiptextfield.core

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.json.JSONException
import org.json.JSONObject

/**
 * One chip of a chip field: the text it shows and, for an address, its mail address.
 */
@Stable
open class OxChip(text: String, val email: String? = null) {
    var text by mutableStateOf(text)
}

/**
 * The chips of a field, in order.
 */
@Stable
class OxChipTextFieldState(chips: List<OxChip> = emptyList()) {
    val chips = mutableStateListOf<OxChip>().apply { addAll(chips) }

    fun addChip(chip: OxChip) {
        chips.add(chip)
    }

    fun removeChip(chip: OxChip) {
        chips.remove(chip)
    }

    fun removeLastChip() {
        chips.removeLastOrNull()
    }
}

/**
 * What a chip carries while it is dragged to another field, as the text of the transfer.
 */
sealed interface DropChipData {
    fun serialize(): String

    data class AddressData(val name: String?, val email: String) : DropChipData {
        override fun serialize(): String =
            JSONObject().put(TYPE, ADDRESS).put("name", name).put("email", email).toString()

        companion object {
            private const val TYPE = "chipType"
            private const val ADDRESS = "address"

            /** The address a dragged chip carries, or null when the text is not a dragged address chip. */
            fun deserialize(data: String): AddressData? = try {
                val json = JSONObject(data)
                if (json.optString(TYPE) != ADDRESS) null
                else AddressData(json.optString("name").ifEmpty { null }, json.getString("email"))
            } catch (e: JSONException) {
                null
            }
        }
    }
}

@Immutable
data class OxChipStyle(
    val shape: Shape = RoundedCornerShape(6.dp),
    val containerColor: Color,
    val focusedContainerColor: Color,
    val textColor: Color,
    val borderColor: Color,
)

@Immutable
data class OxChipTextFieldColors(
    val textColor: Color,
    val disabledTextColor: Color,
    val cursorColor: Color,
    val errorCursorColor: Color,
    val placeholderColor: Color,
)
