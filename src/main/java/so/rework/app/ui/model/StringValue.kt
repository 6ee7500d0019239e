package so.rework.app.ui.model

import androidx.compose.runtime.Composable

import com.ninefolders.hd3.domain.debug.NPDebug

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

data class StringValue(
    private val resId: StringResource? = null,
    private val resArgs: Array<out Any>? = null,
    private val rawString: String? = null
) {
    // Exactly one of resId and rawString must be set
    init {
        if (resId == null && rawString == null) {
            throw NPDebug.shouldNotBeHere()
        }

        if (resId != null && rawString != null) {
            throw NPDebug.shouldNotBeHere()
        }
    }

    /**
     * Resource-backed values always count as non-empty, even if the resolved text is blank.
     */
    fun isEmpty(): Boolean {
        return if (resId != null) {
            false
        } else {
            rawString.isNullOrEmpty()
        }
    }

    fun toRawStringValue(): String {
        // Resource-backed values return an empty string here; only toValue resolves them.
        return rawString.orEmpty()
    }

    @Composable
    fun toValue(): String {
        return if (resId != null) {
            if (resArgs != null) {
                stringResource(resId, *resArgs)
            } else {
                stringResource(resId)
            }
        } else {
            // The init check ensures rawString is non-null when resId is null.
            rawString!!
        }
    }

    companion object {
        fun Res(resId: StringResource): StringValue {
            return StringValue(resId = resId)
        }

        /**
         * A null resId throws from init, since rawString is unset; String(null) throws the same
         * way.
         */
        fun Res(resId: StringResource?, vararg formatArgs: Any): StringValue {
            return StringValue(resId = resId, resArgs = formatArgs)
        }

        fun String(raw: String?): StringValue {
            return StringValue(rawString = raw)
        }

    }
}
