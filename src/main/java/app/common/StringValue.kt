/*
 * Holds text that may be a literal, a string or plural resource with format arguments, a station
 * error, or nothing. Turning it into a String waits until resolve is given a Context. Without a
 * Context, only literals yield their text, and every resource or error case gives an empty string.
 */
package app.common

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import error.display.ErrorMessageMapper
import error.display.StationManagerError

sealed class StringValue {
    data class DynamicString(val value: String) : StringValue()

    /**
     * This class defines no equals, so two instances are equal only if they are the same object.
     */
    class PluralResource(
        @PluralsRes val pluralId: Int,
        val quantity: Int,
        vararg val args: Any
    ) : StringValue()

    class SMErrorString(val smError: StationManagerError) : StringValue()

    /**
     * A plain equals would compare the args array by reference, so equality and hashing are
     * written out to compare resId and args by content.
     */
    class StringResource(
        @StringRes val resId: Int,
        vararg val args: Any
    ) : StringValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as StringResource

            if (resId != other.resId) return false
            if (!args.contentEquals(other.args)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = resId
            result = 31 * result + args.contentHashCode()
            return result
        }
    }

    data object Empty : StringValue()

    fun resolve(context: Context?): String {
        /**
         * The when is exhaustive over the sealed subclasses, so adding a subclass requires a new
         * branch here.
         */
        return when (this) {
            is Empty -> ""

            is DynamicString -> value

            is PluralResource -> {
                if (context == null) return ""
                val resources = context.resources ?: return ""
                // quantity picks the plural form and args fill its placeholders. For example,
                // quantity 3 with args 3 gives the English "other" form formatted with 3.
                return resources.getQuantityString(pluralId, quantity, *args)
            }

            is SMErrorString -> {
                if (context == null) return ""
                // The displayed text is the message field of the mapper's result for this error.
                return ErrorMessageMapper.stationErrorMessage(context, smError).message
            }

            is StringResource -> {
                if (context == null) return ""
                return context.getString(resId, *args)
            }
        }
    }
}
