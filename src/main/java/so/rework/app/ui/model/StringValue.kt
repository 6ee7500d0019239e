package so.rework.app.ui.model

import androidx.compose.runtime.Composable

import com.ninefolders.hd3.domain.debug.NPDebug

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

data class StringValue(
    private val id: StringResource? = null,
    private val resArgs: Array<out Any>? = null,
    private val text: String? = null
) {
    // Exactly one of id and text must be set
    init {
        if (id == null && text == null) {
            throw NPDebug.shouldNotBeHere()
        }

        if (id != null && text != null) {
            throw NPDebug.shouldNotBeHere()
        }
    }

    /**
     * Resource-backed values always count as non-empty, even if the resolved text is blank.
     */
    fun isEmpty(): Boolean {
        return if (id != null) {
            false
        } else {
            text.isNullOrEmpty()
        }
    }

    fun toRawStringValue(): String {
        // Resource-backed values return an empty string here; only toValue resolves them.
        return text.orEmpty()
    }

    @Composable
    fun toValue(): String {
        return if (id != null) {
            if (resArgs != null) {
                stringResource(id, *resArgs)
            } else {
                stringResource(id)
            }
        } else {
            // The init check ensures text is non-null when id is null.
            text!!
        }
    }

    companion object {
        fun Res(resId: StringResource): StringValue {
            return StringValue(id = resId)
        }

        /**
         * A null resId throws from init, since text is unset; String(null) throws the same
         * way.
         */
        fun Res(resId: StringResource?, vararg formatArgs: Any): StringValue {
            return StringValue(id = resId, resArgs = formatArgs)
        }

        fun String(raw: String?): StringValue {
            return StringValue(text = raw)
        }

    }
}
